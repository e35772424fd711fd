// Stand-in for the executor that result callbacks run on.
package F;

import java.util.concurrent.Executor;

public interface p_2 extends Executor {
}

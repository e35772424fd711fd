// Stand-in for the scheduler whose field c holds the stop handler.
package H0;

public class f_2 {
    public Object c;
}

// Stand-in for WorkManager's operation state (this base type also serves as "in progress").
package e0;

public class D_2 {
}

/*
 * An empty marker class; an instance carries no data, only its type.
 */
package library.turboclient.android.bus;

public class ResetViewPagerEvent {
}

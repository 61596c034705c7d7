// Stand-in for a firebase-messaging holder that the app reads but does not use.
package f3;

public final class ResultHolder {
}

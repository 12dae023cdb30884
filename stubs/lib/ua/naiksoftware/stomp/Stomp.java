// Stand-in for the STOMP client library (ua.naiksoftware.stomp), written from its caller.
package ua.naiksoftware.stomp;

public class Stomp {
    public enum ConnectionProvider { OKHTTP }

    public static StompClient over(ConnectionProvider provider, String uri) {
        return new StompClient(uri);
    }
}

/* Stand-in for the JSR-120 (Wireless Messaging API) interface: only the members TuneBox calls. */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);
}

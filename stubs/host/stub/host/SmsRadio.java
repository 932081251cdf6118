// The phone's radio for texts: Robolectric's SmsManager shadow keeps only the last text; this one keeps each text the
// app hands over, in order, so that the host (StartHost, at each wait) reports every one sent. robolectric.properties
// names it for the tests and the start command.
package stub.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {

    /** The texts handed over in this JVM, oldest first. */
    static final List<TextMultipartParams> SENT = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        SENT.add(lastTextMultipartParams);
    }
}

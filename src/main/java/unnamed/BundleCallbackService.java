/*
 * Binder interface that hands a Bundle and a BundleResultCallback to a remote side, in send and
 * sendAsync forms, each able to throw RemoteException.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BundleCallbackService extends IInterface{

    void send(Bundle barcodeGroup, BundleResultCallback barcodeCallbackService) throws RemoteException;

    void sendAsync(Bundle barcodeGroup, BundleResultCallback barcodeCallbackService) throws RemoteException;
}

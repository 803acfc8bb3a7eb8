// Stand-in for the Play Store's in-app billing service interface (billing v3 AIDL), in the Java
// form the AIDL compiler makes: the three calls the app uses, a Stub to implement and a Proxy
// that transacts with a remote binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it lives in this process, otherwise a proxy to it.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final Bundle result;
            switch (code) {
                case TRANSACTION_getSkuDetails:
                    data.enforceInterface(DESCRIPTOR);
                    result = getSkuDetails(data.readInt(), data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()));
                    break;
                case TRANSACTION_getBuyIntent:
                    data.enforceInterface(DESCRIPTOR);
                    result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_getPurchases:
                    data.enforceInterface(DESCRIPTOR);
                    result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = obtainData(apiVersion, packageName, type);
                data.writeBundle(skusBundle);
                return transact(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = obtainData(apiVersion, packageName, sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return transact(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = obtainData(apiVersion, packageName, type);
                data.writeString(continuationToken);
                return transact(TRANSACTION_getPurchases, data);
            }

            /** Every call starts with the interface token, the API version and two strings. */
            private static Parcel obtainData(int apiVersion, String packageName, String third) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(third);
                return data;
            }

            private Bundle transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Lazily builds one process-wide holder that asks a DeviceClient for device details and an
 * identifier asynchronously. Its getters block until those answers arrive. A CountDownLatch of two
 * is counted down once by each callback, and a getter awaits it only while its own field is still
 * null. InstanceProvider creates the singleton under the shared lock. If setting up the client
 * throws, the latch is drained so waiting getters return null instead of hanging.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import app.device.DeviceClient;
import app.device.DeviceClients;
import app.device.DeviceDetails;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeviceInfo implements SessionInfoProvider {
    public static final InstanceProvider lock = new InstanceProvider();
    public static volatile DeviceInfo instance;
    /**
     * The count of 2 matches the two callbacks, so a waiting getter wakes only after both have
     * fired, not just its own.
     */
    public final CountDownLatch latch = new CountDownLatch(2);
    public DeviceDetails deviceInfo;
    public String resolvedId;

    public DeviceInfo(Context context) {
        try {
            DeviceClient client = DeviceClients.create(context);
            DeviceClient.InfoType infoType = DeviceClient.InfoType.STANDARD;
            // Function object whose invoke casts the argument, forwards it to accept and returns
            // Unit as Function1 requires. super(1) declares an arity of one.
            final class InfoCallback extends Lambda implements Function1 {
                InfoCallback() {
                    super(1);
                }

                public final void accept(DeviceDetails info) {
                    Intrinsics.checkNotNullParameter(info, StringDecoder.decode(""));
                    // The field is set before countDown, so a getter released by await sees the
                    // value: countDown happens-before a successful await return.
                    setInfo(DeviceInfo.this, info);
                    DeviceInfo.this.latch.countDown();
                }

                @Override
                public Object invoke(Object obj) {
                    accept((DeviceDetails)obj);
                    return Unit.INSTANCE;
                }
            }

            client.requestInfo(infoType, new InfoCallback());

            final class IdCallback extends Lambda implements Function1 {
                IdCallback() {
                    super(1);
                }

                public final void accept(String it) {
                    Intrinsics.checkNotNullParameter(it, StringDecoder.decode(""));
                    setId(DeviceInfo.this, it);
                    DeviceInfo.this.latch.countDown();
                }

                @Override
                public Object invoke(Object obj) {
                    accept((String)obj);
                    return Unit.INSTANCE;
                }
            }

            DeviceClient.requestId$default(client, infoType, null, null, new IdCallback(), 6, null);
        } catch (Exception exception) {
            StringDecoder.decode("");
            StringDecoder.decode("");
            long index = 0L;
            // Release every waiter so the getters do not block forever
            for(long count = this.latch.getCount(); 0L <= count; ++index) {
                this.latch.countDown();
                if (index == count) {
                    break;
                }
            }
        }

    }

    public static final void setId(DeviceInfo deviceInfo, String it) {
        deviceInfo.resolvedId = it;
    }

    public static final void setInfo(DeviceInfo deviceInfo, DeviceDetails info) {
        deviceInfo.deviceInfo = info;
    }

    public final static DeviceInfo getInstance() {
        return instance;
    }

    @Override
    public String getTertiary() {
        try {
            // Once the id is set, no wait happens. While it is null, the wait covers both
            // callbacks, and after a failed setup the latch is already open, so the method returns
            // null at once.
            if (this.resolvedId == null) {
                this.latch.await();
            }

            return this.resolvedId;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getPrimary() {
        try {
            if (this.deviceInfo == null) {
                this.latch.await();
            }

            DeviceDetails info = this.deviceInfo;
            return info != null ? info.getPrimary() : null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getSecondary() {
        try {
            if (this.deviceInfo == null) {
                this.latch.await();
            }

            DeviceDetails info = this.deviceInfo;
            return info != null ? info.getSecondary() : null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        // Calls each getter up to twice, so toString can block until both callbacks have run. Null
        // parts are replaced with a fixed string.
        String result = (new StringBuilder()).append(StringDecoder.decode("")).append(this.getPrimary() == null ? StringDecoder.xorDecode(StringDecoder.hex2bytes("")) : this.getPrimary()).append(StringDecoder.xorDecode(StringDecoder.hex2bytes(""))).append(this.getSecondary() == null ? StringDecoder.xorDecode(StringDecoder.hex2bytes("")) : this.getSecondary()).append(StringDecoder.xorDecode(StringDecoder.hex2bytes(""))).append(this.getTertiary() == null ? StringDecoder.xorDecode(StringDecoder.hex2bytes("")) : this.getTertiary()).append(StringDecoder.xorDecode(StringDecoder.hex2bytes(""))).toString();
        Intrinsics.checkNotNullExpressionValue(result, StringDecoder.xorDecode(StringDecoder.hex2bytes("")));
        return result;
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class InstanceProvider {
        public final DeviceInfo get(Context context) {
            Intrinsics.checkNotNullParameter(context, StringDecoder.decode(""));
            // The unsynchronized outer read skips locking once the instance exists. The check
            // inside the lock ensures only one instance is built, and the volatile field publishes
            // it fully. Only the first caller's context is used.
            if (DeviceInfo.getInstance() == null) {
                synchronized(DeviceInfo.lock) {
                    if (DeviceInfo.instance == null) DeviceInfo.instance = new DeviceInfo(context);
                    Unit unit = Unit.INSTANCE;
                }
            }

            DeviceInfo result = DeviceInfo.instance;
            Intrinsics.checkNotNull(result);
            return result;
        }
    }
}

/*
 * Adapts a zzds instance to the zzko interface by forwarding each overridden method to the held
 * delegate and returning its result unchanged. The only state is the delegate reference, so
 * results and null handling come from the delegate. Several methods forward to a differently named
 * delegate method, so that mapping must stay exact when either type changes.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzds;
import com.google.android.gms.measurement.internal.zziw;
import com.google.android.gms.measurement.internal.zziz;
import com.google.android.gms.measurement.internal.zzko;

import java.util.List;
import java.util.Map;

public final class MeasurementDelegate implements zzko {
    /**
     * Assigned once in the constructor and dereferenced by every method, so constructing with null
     * makes each later call throw a NullPointerException.
     */
    public final zzds delegate;

    public MeasurementDelegate(zzds delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int zza(String s) {
        return delegate.zza(s);
    }

    @Override
    public final void zzb(String s) {
        delegate.zzb(s);
    }

    @Override
    public final void zzc(String s) {
        delegate.zzc(s);
    }

    @Override
    public final long zzf() {
        // Forwards to the delegate's no-argument zza(), not to a method named zzf. The string
        // getters below are shifted the same way: zzg calls zzf, zzh calls zzg, zzi calls zzh and
        // zzj calls zzi.
        return delegate.zza();
    }

    @Override
    public final String zzg() {
        return delegate.zzf();
    }

    @Override
    public final String zzh() {
        return delegate.zzg();
    }

    @Override
    public final String zzi() {
        return delegate.zzh();
    }

    @Override
    public final String zzj() {
        return delegate.zzi();
    }

    @Override
    public final Object zza(int i) {
        // Java selects this overload by its int parameter, so it is a separate method from
        // zza(String) above.
        return delegate.zza(i);
    }

    @Override
    public final void zzb(String origin, String name, Bundle bundle) {
        delegate.zzb(origin, name, bundle);
    }

    @Override
    public final List zza(String origin, String prefix) {
        return delegate.zza(origin, prefix);
    }

    @Override
    public final void zzb(zziz listener) {
        delegate.zzb(listener);
    }

    @Override
    public final Map zza(String origin, String prefix, boolean includeInternalUserProperties) {
        return delegate.zza(origin, prefix, includeInternalUserProperties);
    }

    @Override
    public final void zza(String origin, String prefix, Bundle bundle) {
        delegate.zza(origin, prefix, bundle);
    }

    @Override
    public final void zza(String origin, String prefix, Bundle bundle, long timestamp) {
        delegate.zza(origin, prefix, bundle, timestamp);
    }

    @Override
    public final void zza(zziz listener) {
        delegate.zza(listener);
    }

    @Override
    public final void zza(Bundle bundle) {
        delegate.zza(bundle);
    }

    @Override
    public final void zza(zziw eventHandler) {
        delegate.zza(eventHandler);
    }
}

/*
 * Stand-in del passaggio di descrittori del binder del kernel, per lo stand-in di Shizuku sotto
 * Robolectric (non è Android). Fra due processi chi riceve un ParcelFileDescriptor ne ha un duplicato
 * suo, utilizzabile mentre chi l'ha spedito tiene aperto il proprio; Robolectric invece rende
 * utilizzabile la copia ricevuta solo dopo la chiusura dell'originale. Qui chi scrive nel Parcel
 * prepara subito il duplicato, riaprendo lo stesso file da /proc/self/fd.
 */
package stubs.shizuku

import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(ParcelFileDescriptor::class)
class ShadowBinderParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var realObject: ParcelFileDescriptor

    @Implementation
    override fun writeToParcel(out: Parcel, flags: Int) {
        val filesInTransit: MutableMap<Int, RandomAccessFile> =
            ReflectionHelpers.getStaticField(ShadowParcelFileDescriptor::class.java, "filesInTransitById")
        val nextId: AtomicInteger = ReflectionHelpers.getStaticField(ShadowParcelFileDescriptor::class.java, "NEXT_FILE_ID")
        val id = nextId.incrementAndGet()
        filesInTransit[id] = RandomAccessFile("/proc/self/fd/${realObject.fd}", "rw")
        out.writeInt(id)
    }
}

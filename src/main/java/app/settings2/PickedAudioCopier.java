/*
 * Coroutine body that copies audio picked by content Uri into the app's cache directory and
 * returns the new File. invoke builds a fresh instance through create and runs invokeSuspend at
 * once, so each call copies independently. The copy streams bytes from the content resolver into a
 * FileOutputStream, and both streams are closed on success and on failure. Any Throwable is
 * rethrown unchecked, because invokeSuspend declares no exceptions.
 */
package app.settings2;

import android.net.Uri;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.settings.SponsorStore;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import io.github.selsalin.sponsorskipper.ui.SettingsActivity;

import kotlin.io.CloseableKt;

import kotlin.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// Copies the picked audio into a temporary file in the cache directory.
public final class PickedAudioCopier extends SuspendLambda implements Function2<Object, Object, Object> {

    public final SettingsActivity activity;

    public final Uri audioUri;

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            kotlin.ResultKt.throwOnFailure(result);
            SettingsActivity activity = this.activity;
            Uri audioUri = this.audioUri;
            String displayName = activity.queryDisplayName(audioUri);
            // Only the last path part of the display name is kept, so "dir/song.m4a" becomes
            // "song.m4a". A null name falls back to the fixed default.
            String fileName = displayName == null ? "picked_audio.m4s" : new File(displayName).getName();
            // The current time in milliseconds goes into the name so that repeated picks of one
            // file give different files. For example, "song.m4a" becomes
            // "selftest_<millis>_song.m4a".
            File file = new File(activity.getCacheDir(), "selftest_" + System.currentTimeMillis() + "_" + fileName);
            InputStream inputStream = activity.getContentResolver().openInputStream(audioUri);
            // When the resolver returns null, nothing is copied and the file is never created, yet
            // its File object is still returned.
            if (inputStream != null) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        // Copies in 8192-byte chunks until the input is exhausted.
                        kotlin.io.ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                    } catch (Throwable e) {
                        // On a copy failure the output is closed first, then the same exception is
                        // rethrown to the outer handler, which closes the input.
                        CloseableKt.closeFinally(outputStream, e);
                        throw e;
                    }
                    // A failure while closing the output is also caught below, so the input is
                    // still closed.
                    outputStream.close();
                } catch (Throwable e) {
                    CloseableKt.closeFinally(inputStream, e);
                    throw e;
                }
                inputStream.close();
            }
            return file;
        } catch (Throwable thrown) {
            // Checked IOExceptions and runtime errors both leave here unchanged, through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public PickedAudioCopier(SettingsActivity activity, Uri audioUri, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.audioUri = audioUri;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PickedAudioCopier(this.activity, this.audioUri, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs the whole copy synchronously on the calling thread, passing Unit as the resume
        // value.
        return ((PickedAudioCopier) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

/*
 * Replaces a hooked library-loading method so that the library named by its first argument is
 * loaded through NativeLibraryLoader. If that load fails, it throws UnsatisfiedLinkError.
 */
package app.analysis

import android.content.Context
import app.audio.NativeLibraryLoader
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XC_MethodReplacement

internal class NativeLibHook(private val context: android.content.Context) : XC_MethodReplacement() {
    override fun replaceHookedMethod(param: XC_MethodHook.MethodHookParam): Any? {
        val name = param.args?.getOrNull(0) as? String ?: return null
        // For the JNI bridge, onnxruntime is loaded first. The result of that load is ignored, and
        // only the requested library's load decides success.
        if (name == "onnxruntime4j_jni") {
            NativeLibraryLoader.loadLibrary(context, "onnxruntime")
        }
        val ok = NativeLibraryLoader.loadLibrary(context, name)
        if (!ok) {
            throw UnsatisfiedLinkError("NativeLibLoader failed for $name")
        }
        return null
    }
}

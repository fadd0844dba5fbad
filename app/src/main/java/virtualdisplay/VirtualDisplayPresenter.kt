/*
 * Receives method calls from the Flutter side on the virtual display channel, checks their
 * arguments and forwards each call to the VirtualDisplayViews passed to attach. Every call must
 * carry an integer id. Create and resize also need width and height, offset needs left and top,
 * and touch needs action, x and y, which it turns into a MotionEvent. A missing argument gets an
 * error and nothing is forwarded, an unknown method gets notImplemented, and a forwarded call gets
 * success with null. attach must run before the first call that is forwarded.
 */
package virtualdisplay

import android.view.MotionEvent
import app.icons.ErrorCode
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the Flutter side's requests for virtual display views: create, resize, offset, touch and
 * dispose, each naming the view by its id.
 */
class VirtualDisplayPresenter(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    /**
     * Set only by attach; a call that reaches a views method before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var views: VirtualDisplayViews

    init {
        // Registering in init routes calls to this handler as soon as the presenter is built,
        // which can be before attach.
        MethodChannel(messenger, "com.example.car_launcher/VirtualDisplay").setMethodCallHandler(this)
    }

    fun attach(views: VirtualDisplayViews) {
        this.views = views
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The id is checked before the method name, so an unknown method sent without an id gets
        // the missing-param error rather than notImplemented.
        val id = call.argument<Int>("id")
        if (id == null) {
            result.error(ErrorCode.NoRequiredParam.code, "missing required param: id", null)
            return
        }
        when (call.method) {
            "create", "resize" -> {
                // Read as Number so that Dart ints and doubles are both accepted; both are widened
                // to Double before forwarding.
                val width = call.argument<Number>("width")
                val height = call.argument<Number>("height")
                if (width == null || height == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required params", null)
                    return
                }
                if (call.method == "create") {
                    views.createView(id, width.toDouble(), height.toDouble())
                } else {
                    views.resizeView(id, width.toDouble(), height.toDouble())
                }
            }
            "offset" -> {
                val left = call.argument<Number>("left")
                val top = call.argument<Number>("top")
                if (left == null || top == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required params", null)
                    return
                }
                views.offsetView(id, left.toDouble(), top.toDouble())
            }
            "touch" -> {
                val action = call.argument<Int>("action")
                val x = call.argument<Number>("x")
                val y = call.argument<Number>("y")
                if (action == null || x == null || y == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required params", null)
                    return
                }
                // Both times are optional: with neither given, both are 0; with only downTime, say
                // 500, eventTime is also 500.
                val downTime = call.argument<Number>("downTime")?.toLong() ?: 0L
                val eventTime = call.argument<Number>("eventTime")?.toLong() ?: downTime
                views.touchView(id, MotionEvent.obtain(downTime, eventTime, action, x.toFloat(), y.toFloat(), 0))
            }
            "dispose" -> views.disposeView(id)
            else -> {
                result.notImplemented()
                return
            }
        }
        // Only the branches that forwarded a call get here, so each handled call is answered
        // exactly once.
        result.success(null)
    }
}

/*
 * Shows a three-step Health Connect tutorial as a scrolling list of cards, each with a step badge,
 * a dashed connector, an image and one action button. The screen holds two remembered flags,
 * authorization and download, and a lifecycle observer re-runs permissionSyncCoroutine on every
 * resume with both of them. The permission launcher's result sets the authorization flag directly.
 * Card buttons launch the permission request, open the Play Store listing, or start
 * StepModifyActivity and close this screen; a card whose flag is set shows a solid, non-clickable
 * button with its completed label instead.
 */
package com.dalnonia.ianygo.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.dalnonia.ianygo.R.color as ColorIds
import com.dalnonia.ianygo.R.drawable as DrawableIds
import unnamed.HealthConnectManager
import com.dalnonia.ianygo.R.string as StringIds
import unnamed.TitleBar
import unnamed.clickableWithRipple

/**
 * Supplies only the content: the frame, insets and dialogs come from BaseComponentActivity, and
 * hasBottomInset stays false, so all Scaffold padding applies.
 */
class HealthConnectTutorialActivity : BaseComponentActivity() {

    @Composable
    override fun contentView() {
        HealthConnectScreen()
    }

}

fun handleLifecycleEvent(
    scope: CoroutineScope,
    context: Context,
    authorized: MutableState<Boolean>,
    downloaded: MutableState<Boolean>,
    source: LifecycleOwner,
    event: Lifecycle.Event
) {
    // Only ON_RESUME triggers a sync, which covers the first display and every return from Health
    // Connect settings or the Play Store; the source argument is not used.
    if (event == Lifecycle.Event.ON_RESUME) {
        // The sync runs in the composition's coroutine scope, so it is cancelled when
        // HealthConnectScreen leaves the composition.
        scope.launch {
            permissionSyncCoroutine(context, authorized, downloaded)
        }
    }
}

/**
 * Draws one vertical dashed line down the horizontal centre of the canvas, from the top edge to
 * the full height. For example, at density 2 with the default 4dp dash and 6dp gap, an 8px dash
 * and a 12px gap repeat every 20px, so a 100px-tall canvas shows five dashes.
 */
fun drawDashedLine(
    color: Color,
    strokeWidth: Dp,
    dashLength: Dp,
    gapLength: Dp,
    scope: DrawScope
) {
    val startY = 0f
    val endY = scope.size.height
    val dashPx = with(scope) { dashLength.toPx() }
    val gapPx = with(scope) { gapLength.toPx() }
    val stroke = with(scope) { strokeWidth.toPx() }

    scope.drawLine(
        color = color,
        start = Offset(scope.size.width / 2f, startY),
        end = Offset(scope.size.width / 2f, endY),
        strokeWidth = stroke,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashPx, gapPx))
    )
}

fun openPlayStore(context: Context) {
    try {
        // The target app id is hard-coded and shared by both the market and web URIs.
        val appId = "com.nianticlabs.pikmin"
        
        // 首先尝试使用market://协议（专门用于Google Play Store）
        val marketIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=$appId")
            // 确保只在Google Play Store中打开，不要选择其他应用商店
            `package` = "com.android.vending"
            // NEW_TASK lets the start succeed when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        
        // 检查是否能处理这个Intent
        if (marketIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(marketIntent)
            // Returning here keeps the web fallback from opening a second screen.
            return
        }
        
        // 如果market://协议失败，回退到https://协议
        val webIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details?id=$appId")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        
        // 检查是否能处理这个Intent
        if (webIntent.resolveActivity(context.packageManager) != null) {
            // If neither intent resolves, nothing opens and no message is shown; the catch only
            // covers a start that fails after resolving.
            context.startActivity(webIntent)
        }
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}

/**
 * Asks for the full required permission set through the contract-based launcher; the granted set
 * comes back to onPermissionsResult.
 */
fun requestHealthPermissions(
    permissionsLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>
) {
    val permissions = HealthConnectManager.getRequiredPermissions()
    permissionsLauncher.launch(permissions)
}

fun openStepModifyAndFinish(context: Context) {
    val intent = Intent(context, StepModifyActivity::class.java)
    context.startActivity(intent)
    // finish runs only when context is a ComponentActivity, so the tutorial leaves the back stack,
    // and going back from the next screen does not return to it.
    if (context is ComponentActivity) context.finish()
}

/**
 * Adds an observer that forwards every lifecycle event to handleLifecycleEvent and returns the
 * disposal that removes it. A lifecycle replays missed events to a new observer, so registering
 * while already resumed still delivers ON_RESUME and a sync runs right away.
 */
fun DisposableEffectScope.registerLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    context: Context,
    authorized: MutableState<Boolean>,
    downloaded: MutableState<Boolean>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { source, event ->
        handleLifecycleEvent(scope, context, authorized, downloaded, source, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return object : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Marks the step authorized only when the returned set contains every required permission. For
 * example, with two permissions required and one granted, containsAll is false, so the flag
 * becomes false and Health Connect settings are opened. Extra granted permissions do not matter.
 */
fun onPermissionsResult(
    context: Context,
    authorized: MutableState<Boolean>,
    permissions: Set<String>
) {
    val allGranted = permissions.containsAll(HealthConnectManager.getRequiredPermissions())
    authorized.setAuthorized(allGranted)
    if (!allGranted) {
        HealthConnectManager.openHealthConnectSettings(context)
    }
}

@Composable
fun HealthConnectScreen() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both flags start false on each new composition because remember does not survive activity
    // recreation. They change only through the resume sync, which receives both, and the
    // permission result, which writes the authorization flag.
    val isAuthorized = remember { mutableStateOf(false) }
    val isPikminDownloaded = remember { mutableStateOf(false) }

    // Keyed on lifecycleOwner: if the owner changes, the old observer is removed and a new one is
    // added, and leaving the composition removes it too.
    DisposableEffect(lifecycleOwner) {
        registerLifecycleObserver(
            lifecycleOwner = lifecycleOwner,
            scope = coroutineScope,
            context = context,
            authorized = isAuthorized,
            downloaded = isPikminDownloaded
        )
    }

    // 创建权限请求的Activity Result Launcher
    val requestPermissionActivityContract = HealthConnectManager.getPermissionRequestContract()

    // Remembered across recompositions; its callback receives the granted permission set and hands
    // it to onPermissionsResult along with the authorization flag.
    val requestPermissionsLauncher = rememberLauncherForActivityResult(
        contract = requestPermissionActivityContract
    ) { permissions ->
        onPermissionsResult(context, isAuthorized, permissions)
    }

    // Vertical scroll keeps all three cards reachable on short screens; each card's top padding
    // spaces it 20dp, 24dp or 24dp below the item above.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Title
        TitleBar(title = stringResource(id = StringIds.pikmin_step_tutorial_title))

        // Tutorial Steps
        TutorialCard(
            modifier = Modifier.padding(top = 20.dp),
            step = 1,
            title = stringResource(id = StringIds.health_connect_tutorial1),
            image = painterResource(id = DrawableIds.tutorial_image1),
            actionLabel = stringResource(id = StringIds.request_permission),
            onAction = { requestHealthPermissions(requestPermissionsLauncher) },
            completed = isAuthorized.isAuthorized(),
            completedLabel = stringResource(id = StringIds.authorized)
        )

        TutorialCard(
            modifier = Modifier.padding(top = 24.dp),
            step = 2,
            title = stringResource(id = StringIds.health_connect_tutorial2),
            image = painterResource(id = DrawableIds.tutorial_image2),
            actionLabel = stringResource(id = StringIds.goto_google_play),
            onAction = { openPlayStore(context) },
            completed = isPikminDownloaded.isDownloaded(),
            completedLabel = stringResource(id = StringIds.downloaded)
        )

        TutorialCard(
            modifier = Modifier.padding(top = 24.dp, bottom = 28.dp),
            step = 3,
            title = stringResource(id = StringIds.health_connect_tutorial3),
            image = painterResource(id = DrawableIds.tutorial_image3),
            actionLabel = stringResource(id = StringIds.all_done),
            onAction = { openStepModifyAndFinish(context) },
            completed = !isAuthorized.isAuthorized(),
            completedLabel = stringResource(id = StringIds.auth_tips)
        )

    }
}

/**
 * These four helpers only read or write value on any MutableState<Boolean>. The authorized and
 * downloaded names mark which flag a call is meant for, but nothing ties a helper to a particular
 * flag.
 */
fun MutableState<Boolean>.isAuthorized(): Boolean {
    return this.value
}

fun MutableState<Boolean>.setAuthorized(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.isDownloaded(): Boolean {
    return this.value
}

fun MutableState<Boolean>.setDownloaded(value: Boolean) {
    this.value = value
}

/**
 * Draws one step: a left column with a numbered circle and a dashed line, and a right column with
 * the title, image and button. The button's look and clickability depend only on completed and on
 * whether step is 3.
 */
@Composable
private fun TutorialCard(
    modifier: Modifier = Modifier,
    step: Int,
    title: String,
    image: Painter,
    actionLabel: String,
    onAction: () -> Unit,
    completed: Boolean,
    completedLabel: String,
) {
    // IntrinsicSize.Max gives the Row the height of its tallest child. The left column's
    // fillMaxHeight and the dashed line's weight then stretch the line down to the bottom of the
    // content column.
    Row(
        modifier = modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {

        // Step indicator and line
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // wrapContentSize after size centres the number inside the 16dp circle background.
            Text(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(16.dp)
                    .background(
                        color = colorResource(id = ColorIds.blue_4c),
                        shape = CircleShape
                    )
                    .wrapContentSize(),
                text = step.toString(),
                color = Color.White,
                fontSize = 12.sp,
            )
            VerticalDashedLine(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .weight(1f),
                color = Color(0xFFDFE4FF),
            )
        }

        // Content
        Column(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 24.sp,
            )
            Image(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth(),
                painter = image,
                contentScale = ContentScale.FillBounds,
                contentDescription = null
            )

            // clip comes before background and the click, so the pill shape bounds both the fill
            // and the ripple.
            val baseModifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(100.dp))

            // Completed buttons get no click handler, so a finished step cannot be triggered
            // again; only the pending gradient branch is clickable.
            val stepButtonModifier = if (completed) {
                // Completed state - solid background, gray for the last step
                baseModifier.background(Color(if (step == 3) 0xFFC9CDD4 else 0xFF1C83FB))
            } else {
                // Pending state - gradient background, clickable
                baseModifier
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF5C8BFF),
                                Color(0xFF9A68FF)
                            )
                        )
                    )
                    .clickableWithRipple(onClick = onAction)
            }

            // The horizontal padding is added after clip, background and click, so it insets the
            // label without shrinking the tappable pill.
            Row(
                modifier = stepButtonModifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The check icon shows for completed steps 1 and 2 only.
                if (completed && step != 3) {
                    Image(
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(16.dp),
                        painter = painterResource(id = DrawableIds.status_checked),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                    )
                }
                Text(
                    text = if (completed) completedLabel else actionLabel,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Canvas width equals strokeWidth, so the line's centre x is half the stroke; the height comes
 * from the caller's modifier, here a weight inside the step column.
 */
@Composable
private fun VerticalDashedLine(
    modifier: Modifier = Modifier,
    color: Color = Color.Gray,
    dashLength: Dp = 4.dp,
    gapLength: Dp = 6.dp,
    strokeWidth: Dp = 1.dp
) {
    Canvas(modifier = modifier.width(strokeWidth)) {
        drawDashedLine(color, strokeWidth, dashLength, gapLength, this)
    }
}

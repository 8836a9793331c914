/*
 * Provides shared Compose pieces: a blocking loading dialog with a spinning icon, an error dialog
 * for a browser that failed to open, a title bar with back navigation and an optional action icon,
 * and two click modifiers that differ only in press feedback. LoadingDialog builds an endless
 * rotation animation and hands its State to the private content, which applies it to the icon.
 * Each dialog's layout sits in a private composable that takes callbacks, while the public wrapper
 * owns the Dialog window and decides how dismissal works. The title bar's back icon goes through
 * handleBack using the Context read during composition.
 */
package unnamed

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// The loading dialog ignores dismiss requests.
internal fun noOp() {}

/**
 * Works only when the context is itself a ComponentActivity. Because of the safe cast, any other
 * Context type, including a wrapper around an activity, makes this call do nothing.
 */
internal fun handleBack(context: Context) {
    (context as? ComponentActivity)?.onBackPressed()
}

/**
 * Takes the State itself rather than a Float, so state.value is read here inside the content
 * instead of in LoadingDialog.
 */
@Composable
private fun LoadingIndicatorContent(state: State<Float>) {
    Column(
        modifier = Modifier
            .size(120.dp)
            .background(Color.White, shape = RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The angle comes from the animation in degrees, and negative values turn the icon
        // counter-clockwise.
        Image(
            painter = painterResource(R.drawable.loading_icon),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .rotate(state.value),
            contentScale = ContentScale.FillBounds
        )
        Text(
            text = stringResource(R.string.loading),
            color = colorResource(R.color.black_292),
            fontSize = 14.sp
        )
    }
}

@Composable
fun LoadingDialog() {
    // Runs linearly from 0 to -360 degrees over 800 ms, then Restart jumps back to 0. Because 0
    // and -360 are the same angle, the jump is invisible, and the icon makes one full
    // counter-clockwise turn every 800 ms. For example, at 200 ms the value is -90.
    val state = rememberInfiniteTransition(label = "loading")
        .animateFloat(
            initialValue = 0f,
            targetValue = -360f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 800,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            ),
            label = "rotation"
        )
    // Passing noOp means neither back presses nor outside taps close the dialog. It goes away only
    // when the caller stops composing LoadingDialog.
    Dialog(
        onDismissRequest = ::noOp
    ) {
        LoadingIndicatorContent(state)
    }
}

@Composable
private fun BrowserErrorDialogContent(onDismiss: () -> Unit) {
    // The width is fixed at 312 dp and the height follows the content. Clipping before the
    // background gives the white fill rounded corners.
    Box(
        modifier = Modifier
            .width(312.dp)
            .wrapContentHeight()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // This close icon sits in the top-end corner and calls the same onDismiss as the button
        // below.
        Image(
            painter = painterResource(R.drawable.close_ic),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 5.dp, end = 8.dp)
                .size(24.dp)
                .clickable {
                    onDismiss()
                }
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.unknown_error),
                color = colorResource(R.color.gray_2a2),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.failed_open_browser),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                color = colorResource(R.color.gray_2a2),
                fontSize = 14.sp
            )
            // Styled as a button. Clip then background gives the blue fill rounded corners. The
            // final wrapContentHeight, placed after the fixed 42 dp height, centres the single
            // text line vertically within that height.
            Text(
                text = stringResource(R.string.got_it),
                modifier = Modifier
                    .padding(
                        top = 16.dp,
                        bottom = 8.dp
                    )
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(shape = RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.blue_4c))
                    .clickable {
                        onDismiss()
                    }
                    .wrapContentHeight(align = Alignment.CenterVertically),
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun BrowserErrorDialog(onDismiss: () -> Unit) {
    // Unlike LoadingDialog, back presses and outside taps also call onDismiss. The caller
    // therefore has to stop showing the dialog in that callback for any of these to close it.
    Dialog(onDismissRequest = onDismiss) {
        BrowserErrorDialogContent(onDismiss)
    }
}


@Composable
fun TitleBar(
    title: String,
    icon: Painter? = null,
    onIconClick: (() -> Unit)? = null
) {
    // Captured during composition so the click lambda can use it later, outside composition.
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White)
    ) {
        Image(
            painter = painterResource(R.drawable.back_icon),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
                .size(28.dp)
                .clickable {
                    handleBack(context)
                },
            contentScale = ContentScale.Fit
        )

        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(R.color.black),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // The action icon is drawn only when a painter is supplied. If onIconClick is null, the
        // icon is still clickable but a tap does nothing.
        if (icon != null) {
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp)
                    .size(28.dp)
                    .clickable {
                        onIconClick?.invoke()
                    },
                contentScale = ContentScale.Fit
            )
        }

        // Aligned to the bottom of the 48 dp box, so it overlaps the last 1 dp of the bar rather
        // than adding height.
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter),
            thickness = 1.dp,
            color = colorResource(R.color.gray_f7f)
        )
    }
}

@Composable
fun Modifier.clickableWithRipple(onClick: () -> Unit): Modifier {
    // A null interactionSource lets clickable manage its own source. The ripple colour is fixed to
    // white whatever the background.
    return this.clickable(
        interactionSource = null,
        indication = ripple(
            color = Color.White
        ),
        onClick = onClick
    )
}

@Composable
fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier {
    // Remembered so the same source survives recompositions. Setting indication to null removes
    // all press feedback while keeping click handling.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
    )
}

/*
 * Builds the step-writing screen: a card for choosing a step amount and writing it to Health
 * Connect, and a card listing past write attempts taken from the view model. The chosen amount
 * lives in local Compose state that both the preset buttons and the numeric field update, and the
 * confirm button reads it. Confirming runs a coroutine that checks permissions, writes the steps,
 * logs a StepRecord through vm.addRecord and shows a toast. If permissions are missing it opens
 * the system request instead of writing. The history card re-renders whenever vm.records emits.
 */
package unnamed

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dalnonia.ianygo.bean.StepRecord
import com.dalnonia.ianygo.ui.HealthConnectTutorialActivity
import com.dalnonia.ianygo.vm.StepVM

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds as year.month.day hour:minute, using the device's default locale and
 * time zone. A new SimpleDateFormat is built on every call, so no formatter instance is shared
 * between list rows.
 */
private fun formatTimestampText(
    timestamp: Long
): String {
    return SimpleDateFormat(
        "yyyy.MM.dd HH:mm",
        Locale.getDefault()
    ).format(Date(timestamp))
}

/**
 * Holds all input state in remember blocks local to this composable, so the chosen amount and the
 * custom text are lost when it leaves composition. Only the record list comes from vm.
 */
@Composable
fun StepModifyScreen(
    vm: StepVM
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.gray_f7f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Captured once here so the title bar action, the permission callback and the toasts
        // launched from a coroutine all use the same context.
        val context = LocalContext.current

        //标题栏
        TitleBar(
            stringResource(R.string.step_helper),
            painterResource(R.drawable.help_ic),
            {
                // The help icon in the title bar only opens the tutorial activity and does not
                // affect any state on this screen.
                context.startActivity(
                    Intent(
                        context,
                        HealthConnectTutorialActivity::class.java
                    )
                )
            }
        )

        //添加步数模块
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                .fillMaxWidth()
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.add_step),
                color = Color(0xFF111431),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )

            //默认选择500
            var selectedSteps by remember { mutableIntStateOf(500) }

            //自定义输入
            var customInput by remember { mutableStateOf("") }
            // Drives the red error styling of the custom field. A
            // preset click or any typing clears it.
            var isCustomError by remember { mutableStateOf(false) }
            // Set only by onFocusChanged on the custom field. While it is true, every preset
            // button is drawn unselected, even when selectedSteps equals its value.
            var isFieldFocused by remember { mutableStateOf(false) }

            //抖动动画，仅在x轴方向
            var shakeTrigger by remember { mutableIntStateOf(0) }
            // Holds a horizontal offset in dp for the custom field, not in pixels. It rests at 0
            // and is moved only by the shake effect below.
            val shakeAnim = remember { Animatable(0f) }

            // Scope tied to this composition. The Health Connect write launched from the confirm
            // button is cancelled if the screen leaves composition while it runs.
            val scope = rememberCoroutineScope()

            //步数为0时抖动提示
            LaunchedEffect(shakeTrigger) {
                // The effect also runs on first composition with the trigger at 0, so this guard
                // keeps the field from shaking when the screen opens. Each later increment
                // restarts the effect and cancels any shake still running.
                if (shakeTrigger <= 0) return@LaunchedEffect
                // Resets to the rest position first, so a shake that was cut off by a quick second
                // tap starts again from centre rather than from a mid-swing offset.
                shakeAnim.snapTo(0f)
                shakeAnim.animateTo(
                    targetValue = 0f,
                    animationSpec = keyframes {
                        // Over 320 ms the field swings left and right by 8 dp twice, then by 4 dp
                        // once, and settles back at 0. The start and target values are both 0, so
                        // only the keyframes move it.
                        durationMillis = 320
                        0f at 0
                        -8f at 40
                        8f at 80
                        -8f at 120
                        8f at 160
                        -4f at 200
                        4f at 240
                        0f at 320
                    }
                )
            }

            //权限申请
            val permissionLauncher = rememberLauncherForActivityResult(
                contract = HealthConnectManager.getPermissionRequestContract()
            ) { grantedPermissions ->
                if (!grantedPermissions.containsAll(HealthConnectManager.getRequiredPermissions())) {
                    // Runs after the system permission dialog returns. If any required permission
                    // was refused, the Health Connect settings page opens instead. The tap that
                    // started the request writes nothing, so the user has to press confirm again
                    // after granting.
                    HealthConnectManager.openHealthConnectSettings(context)
                }
            }

            //点击取消获取焦点
            val focusManager = LocalFocusManager.current

            //快捷步数与自定义输入
            Row(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(40.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each preset is highlighted only when selectedSteps equals its value and the
                // custom field is unfocused. For example, typing 300 and then leaving the field
                // makes this button highlighted, because the value matches.
                Text(
                    text = "300",
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                        .border(
                            width = 1.dp,
                            color = if ((selectedSteps == 300 && !isFieldFocused)) {
                                Color(0xFF4C69FF)
                            } else {
                                Color(0xFFEEEEF0)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .background(
                            color = if ((selectedSteps == 300 && !isFieldFocused)) {
                                Color(0xFFECEFFB)
                            } else {
                                Color(0xFFF7F7F8)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickableWithoutRipple {
                            // Overwrites whatever the custom field last put in selectedSteps but
                            // leaves customInput untouched. Focusing the field again brings the
                            // typed value back.
                            selectedSteps = 300

                            //直接选择时清除错误提示
                            isCustomError = false

                            // Clearing focus sets isFieldFocused to false, so the highlight moves
                            // from the field to this button. The focus callback does not change
                            // selectedSteps when focus is lost, so the value just set stays.
                            focusManager.clearFocus()
                        }
                        .wrapContentSize(),
                    color = Color(0xFF111431),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // This preset matches the default selectedSteps of 500, so it is the one
                // highlighted when the screen first opens.
                Text(
                    text = "\uD83D\uDD25500",
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                        .border(
                            width = 1.dp,
                            color = if (selectedSteps == 500 && !isFieldFocused) {
                                Color(0xFF4C69FF)
                            } else {
                                Color(0xFFEEEEF0)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .background(
                            color = if (selectedSteps == 500 && !isFieldFocused) {
                                Color(0xFFECEFFB)
                            } else {
                                Color(0xFFF7F7F8)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickableWithoutRipple {
                            selectedSteps = 500

                            //直接选择时清除错误提示
                            isCustomError = false

                            focusManager.clearFocus()
                        }
                        .wrapContentSize(),
                    color = Color(0xFF111431),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "1000",
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                        .border(
                            width = 1.dp,
                            color = if (selectedSteps == 1000 && !isFieldFocused) {
                                Color(0xFF4C69FF)
                            } else {
                                Color(0xFFEEEEF0)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .background(
                            color = if (selectedSteps == 1000 && !isFieldFocused) {
                                Color(0xFFECEFFB)
                            } else {
                                Color(0xFFF7F7F8)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickableWithoutRipple {
                            selectedSteps = 1000

                            //直接选择时清除错误提示
                            isCustomError = false

                            focusManager.clearFocus()
                        }
                        .wrapContentSize(),
                    color = Color(0xFF111431),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // Typing updates the shared selection at once. Empty text gives null from
                // toIntOrNull, which becomes 0, the value the confirm button rejects. Input is
                // limited to four digits, so the amount stays between 0 and 9999 and cannot
                // overflow Int.
                CustomTextField(
                    value = customInput,
                    placeholder = stringResource(R.string.custom),
                    onValueChange = { raw ->
                        customInput = raw
                        selectedSteps = customInput.toIntOrNull() ?: 0

                        //输入时清除错误提示
                        isCustomError = false
                    },
                    modifier = Modifier
                        .weight(3f)
                        .fillMaxHeight()
                        .offset {
                            // The lambda form of offset reads the animated value during placement
                            // and converts dp to whole pixels, so each frame of the shake moves
                            // the field without recomposing the row.
                            IntOffset(shakeAnim.value.dp.roundToPx(), 0)
                        }
                        .onFocusChanged { state ->
                            isFieldFocused = state.isFocused
                            // Gaining focus restores the custom value as the selection, replacing
                            // any preset choice. An empty or all-zero field therefore selects 0 as
                            // soon as it is focused.
                            if (isFieldFocused) {
                                selectedSteps = customInput.toIntOrNull() ?: 0
                            }
                        }
                        .border(
                            width = 1.dp,
                            color = when {
                                // The error state comes first, so a rejected empty field stays red
                                // while focused until the user types or picks a preset.
                                isCustomError -> Color(0xFFFF4D4F)
                                isFieldFocused -> Color(0xFF4C69FF)
                                else -> Color(0xFFEEEEF0)
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                        .background(
                            color = when {
                                isCustomError -> Color(0xFFFFF1F0)
                                isFieldFocused -> Color(0xFFECEFFB)
                                else -> Color(0xFFF7F7F8)
                            },
                            shape = RoundedCornerShape(8.dp)
                        ),
                    isError = isCustomError,
                )
            }
            Text(
                modifier = Modifier
                    .padding(top = 16.dp),
                color = Color(0xFF8E8E92),
                fontSize = 12.sp,
                text = stringResource(R.string.write_step_tips),
                lineHeight = 16.sp
            )

            // The rounded clip comes before the gradient and the ripple, so both are limited to
            // the pill shape of the button.
            Text(
                text = stringResource(R.string.confirm),
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF5C8BFF),
                                Color(0xFF9A68FF)
                            )
                        )
                    )
                    .clickableWithRipple {

                        // Zero is reached only through the custom field, when it is empty or holds
                        // only zeros, because presets never set 0. The tap then marks the field
                        // red and shakes it instead of writing.
                        if (selectedSteps == 0) {
                            isCustomError = true
                            // Any change to the key restarts the LaunchedEffect above, so each
                            // rejected tap plays the shake again.
                            shakeTrigger++
                            return@clickableWithRipple
                        }

                        // Each tap starts its own coroutine and nothing disables the button, so
                        // quick repeated taps can start several writes that run at once.
                        scope.launch {

                            // When permission is missing, only the system request is opened here.
                            // No StepRecord is added and no toast is shown.
                            if (HealthConnectManager.hasAllPermission()) {
                                val stepAmount = selectedSteps.toLong()
                                val result: HealthConnectManager.AddStepsResult =
                                    HealthConnectManager.addStepsToCurrentHourBucket(stepAmount)
                                // Success is judged only by whether the first element of the
                                // result's record carries any record IDs. A null result record, a
                                // null first element or an empty ID list all count as failure.
                                val recordIds = result.record?.first?.recordIdsList
                                // On success the stored amount is the requested one, for example
                                // 500. On failure it is -1, which the history list shows with the
                                // failure label.
                                val stepNum = if (!recordIds.isNullOrEmpty()) {
                                    stepAmount
                                } else {
                                    -1L
                                }
                                // A record is added for failures as well as successes, stamped
                                // with the time of the attempt rather than the time slot the steps
                                // were written to.
                                vm.addRecord(StepRecord(
                                    stepNum,
                                    System.currentTimeMillis())
                                )

                                //toast
                                withContext(Dispatchers.Main) {
                                    // Toasts must be shown from the main thread, so this block
                                    // switches there explicitly whatever context the write
                                    // finished on. A non-empty ID list gives the success message,
                                    // and anything else suggests checking the network.
                                    if (!recordIds.isNullOrEmpty()) {
                                        ToastHelper.show(
                                            context,
                                            R.string.step_write_success
                                        )
                                    } else {
                                        ToastHelper.show(
                                            context,
                                            R.string.check_network_state
                                        )
                                    }
                                }
                            } else {
                                //申请权限
                                permissionLauncher.launch(HealthConnectManager.getRequiredPermissions())
                            }
                        }
                    }
                    .wrapContentSize(),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }

        //步数记录模块
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp)
                .fillMaxWidth()
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.add_step_record),
                color = Color(0xFF111431),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Collecting with the lifecycle stops updates while the screen is below the started
            // state, and the latest list is picked up again when it returns.
            val stepRecords by vm.records.collectAsStateWithLifecycle()
            // An empty list shows the placeholder image and text in place of the LazyColumn.
            if (stepRecords.isEmpty()) {
                Column(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .align(Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Image(
                        painter = painterResource(R.drawable.empty_step_record),
                        contentDescription = null
                    )
                    Text(
                        text = stringResource(R.string.empty_step_record),
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .align(Alignment.CenterHorizontally),
                        color = Color(0xFF8E8E92),
                        fontSize = 14.sp
                    )
                }
            } else {
                // The list scrolls inside the card and takes the height left below the header.
                // Records appear in the order vm.records provides, and no sorting is done here.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                ) {
                    // Items are keyed only by position, so inserting a record at the front moves
                    // the state of every row that follows.
                    itemsIndexed(stepRecords) { idx, record ->
                        Row(
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Any count above zero is shown as a success with that number. Zero or
                            // the -1 failure marker gets the red failure label.
                            if (record.count > 0) {
                                Text(
                                    text = stringResource(
                                        R.string.step_record_write_success,
                                        record.count
                                    ),
                                    modifier = Modifier
                                        .background(
                                            color = Color(0x1A20D448),
                                            shape = RoundedCornerShape(6.dp)
                                        )
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = Color(0xFF20D448),
                                    fontSize = 12.sp,
                                )
                            } else {
                                Text(
                                    text = stringResource(R.string.step_record_write_fail),
                                    modifier = Modifier
                                        .background(
                                            color = Color(0x1AFF3838),
                                            shape = RoundedCornerShape(6.dp)
                                        )
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = Color(0xFFFF3838),
                                    fontSize = 12.sp,
                                )
                            }
                            // The time is pushed to the far end of the row by SpaceBetween,
                            // opposite the status label.
                            Text(
                                text = formatTimestampText(
                                    record.time
                                ),
                                color = Color(0xFF8E8E92),
                                fontSize = 12.sp
                            )
                        }

                        //添加分割线
                        if (idx != stepRecords.lastIndex) {
                            // Drawn below every row except the last, so the list has no trailing
                            // divider.
                            HorizontalDivider(
                                modifier = Modifier
                                    .padding(top = 12.dp),
                                thickness = 1.dp,
                                color = Color(0xFFEEEEF0)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A numeric text field whose look comes from the caller's modifier. It only filters input and
 * forwards it. The caller owns the value and decides how it is stored.
 */
@Composable
fun CustomTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false
) {
    // A number keyboard is only a hint to the input method. Pasted or hardware-keyboard text can
    // still contain other characters, which is why the change handler below filters them.
    val kb = KeyboardOptions(keyboardType = KeyboardType.Number)
    val style = TextStyle(
        color = if (isError) {
            Color(0xFFFF4D4F)
        } else {
            Color(0xFF4C69FF)
        },
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )

    // Each change keeps digits only and then cuts the result to the first four. For example, a
    // paste of 12a345 becomes 1234. The caller always receives the filtered text, never the raw
    // input.
    BasicTextField(
        value = value,
        onValueChange = {
            // 只保留数字，最多4位
            it.filter { c ->
                c.isDigit()
            }.let { only ->
                onValueChange(only.take(4))
            }
        },
        modifier = modifier,
        textStyle = style,
        keyboardOptions = kb,
        singleLine = true,
        cursorBrush = SolidColor(
            if (isError) Color(0xFFFF4D4F) else Color(0xFF1C83FB)
        ),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder is drawn in the same centred box underneath the inner field, so
                // it sits in the same spot where the first digit appears. It turns red along with
                // the text when the error flag is set.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = if (isError) {
                            Color(0xFFFF4D4F)
                        } else {
                            Color(0xFF8E8E92)
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
                // The inner field must be called from the decoration box for the editable text and
                // cursor to appear. It is placed after the placeholder so it draws on top of it.
                innerTextField()
            }
        }
    )
}

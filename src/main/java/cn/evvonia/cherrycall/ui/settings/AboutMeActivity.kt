/*
 * Shows a static, scrollable about screen built with Compose: a top bar that closes the activity,
 * then a centred column holding a logo, a description, contact rows for email and phone, and a
 * follow-us section with a QR image and hint text. The activity gets its view model through
 * viewModels() and overrides the base class's InitView and DialogOrStateView composables. Nothing
 * here reads from the view model, and the only remembered state is the scroll position.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

class AboutMeActivity : BaseActivity<CommonViewModel>() {
    /**
     * viewModels() creates the view model lazily on first access and scopes it to this activity,
     * which satisfies the base class's abstract viewModel property.
     */
    override val viewModel: CommonViewModel by viewModels()

    @Composable
    override fun InitView() {
        // Kept across recompositions so the scroll offset is not reset, and handed to
        // verticalScroll below.
        val scrollState = rememberScrollState()
        Column {
            // Placed outside the scrolling column, so the top bar stays fixed while the content
            // scrolls; the back action is the activity's finish passed as a function reference.
            AppTopBar(
                stringResource(R.string.title_about_us),
                this@AboutMeActivity::finish,
            )
            // Modifier order matters here: background comes before padding, so the white fills the
            // padded area too, and padding comes before verticalScroll, so the 24/18 dp inset
            // stays fixed around the viewport instead of scrolling away with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.white_FFFFFF))
                    .padding(horizontal = 24.dp, vertical = 18.dp)
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo is a square whose side is half the available width; on a 360 dp wide
                // screen, minus 48 dp of horizontal padding, that is 156 dp by 156 dp.
                Image(
                    ImageBitmap.imageResource(R.mipmap.icon_about_me),
                    contentDescription = "logo",
                    modifier = Modifier.fillMaxWidth(0.5f).aspectRatio(1f),
                )
                Spacer(modifier = Modifier.height(28.dp))
                Text(
                    stringResource(R.string.about_me_text),
                    color = colorResource(R.color.black_333333),
                    fontSize = 16.sp,
                )
                Spacer(modifier = Modifier.height(33.dp))
                // With lineHeight equal to fontSize (18 sp), the heading's line box is exactly one
                // font size tall.
                Text(
                    stringResource(R.string.about_contact_us),
                    color = colorResource(R.color.black_333333),
                    fontSize = 18.sp,
                    lineHeight = 18.sp,
                )
                Spacer(modifier = Modifier.height(15.dp))
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = colorResource(R.color.gray_F2F4F8)
                )
                Spacer(modifier = Modifier.height(15.dp))
                // Box stacks its children at CenterStart instead of laying them out in a row, so
                // their horizontal positions come only from each child's offset: icon at 100 dp,
                // label at 130 dp, value at 180 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // offset with one argument moves only x; the 25 dp icon spans 100 to 125 dp,
                    // which leaves 5 dp before the label.
                    Image(
                        ImageBitmap.imageResource(R.mipmap.icon_about_me_email),
                        contentDescription = "email",
                        modifier = Modifier.size(25.dp).offset(100.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.about_email),
                        modifier = Modifier.offset(130.dp),
                        color = colorResource(R.color.black_000000),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(18.dp))
                    // The label has 50 dp (130 to 180) before it reaches this text, and the Box
                    // does not stop a longer label string from drawing over it.
                    Text(
                        "info@company.example",
                        modifier = Modifier.offset(180.dp),
                        color = colorResource(R.color.black_404040),
                        fontSize = 14.sp,
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // A 20 dp icon at 102 dp has its centre at 112 dp, close to the email icon's
                    // 112.5 dp, so the two icons line up in a column.
                    Image(
                        ImageBitmap.imageResource(R.mipmap.icon_about_me_phone),
                        contentDescription = "phone",
                        modifier = Modifier.size(20.dp).offset(x = 102.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.about_phone),
                        modifier = Modifier.offset(130.dp),
                        color = colorResource(R.color.black_000000),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(18.dp))
                    Text(
                        "000-0000000",
                        modifier = Modifier.offset(180.dp),
                        color = colorResource(R.color.black_404040),
                        fontSize = 14.sp,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    stringResource(R.string.about_follow_us),
                    color = colorResource(R.color.black_333333),
                    fontSize = 18.sp,
                    lineHeight = 18.sp,
                )
                Spacer(modifier = Modifier.height(15.dp))
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = colorResource(R.color.gray_F2F4F8)
                )
                Spacer(modifier = Modifier.height(15.dp))
                // With no size modifier, the QR bitmap is laid out at its own pixel size and
                // centred by the column's alignment.
                Image(
                    ImageBitmap.imageResource(R.mipmap.icon_about_me_qrcode),
                    contentDescription = "logo"
                )
                Text(
                    stringResource(R.string.about_scan_qr_hint),
                    color = colorResource(R.color.black_404040),
                    fontSize = 9.sp,
                )
                Spacer(modifier = Modifier.height(30.dp))
            }
        }
    }

    /**
     * Left empty, so this screen adds no dialogs or state-driven overlays on top of InitView.
     */
    @Composable
    override fun DialogOrStateView() {
    }

    /**
     * Wraps InitView in CherryCallTheme so the screen content is drawn with the app theme.
     */
    @Composable
    fun PreviewInitView() {
        CherryCallTheme { InitView() }
    }
}

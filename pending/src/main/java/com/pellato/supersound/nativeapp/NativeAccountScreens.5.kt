package com.pellato.supersound.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the About Us dialog: either a legal document page, or the about page
// with logo, version, and privacy and terms links.
@Composable
internal fun AboutUsDialogContent(api: Api, state: MutableState<String>, onBack: () -> Unit) {
    // A non-empty text in the shared state means a legal document is open, so it replaces the
    // about page until the state is cleared.
    if (aboutUsText(state).isNotEmpty()) {
        // Back here clears the document state instead of calling onBack, returning to the about
        // page rather than closing the dialog.
        LegalDocumentPage(api, aboutUsText(state), { clearAboutUsLegal(state) })
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AccountHeader("关于我们", onBack = onBack)
        // weight(1f) gives this scrolling area the leftover height, keeping the links footer
        // pinned to the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DesignAsset("brand_wave", Modifier.size(100.dp).testTag("about.logo"), contentDescription = "SuperSound Logo")
            Text("SuperSound", fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
            // A trailing "-local" is stripped before display, so "1.0.5" shows as "V1.0.5".
            Text(
                "V${"1.0.5".removeSuffix("-local")}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp).testTag("about.version"),
            )
        }
        Column(
            Modifier.fillMaxWidth().padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // The 44dp minimum height is applied before clickable, so the whole area is
                // tappable; wrapContentHeight then centres the text vertically within it.
                Text(
                    tr("隐私政策"),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.heightIn(min = 44.dp).clickable { openPrivacy(state) }.wrapContentHeight().testTag("about.privacy"),
                )
                Text(
                    tr("用户协议"),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.heightIn(min = 44.dp).clickable { openTerms(state) }.wrapContentHeight().testTag("about.terms"),
                )
            }
            Text(tr("APP版权所有"), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), fontSize = 10.sp)
        }
    }
}

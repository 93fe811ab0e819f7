/*
 * Turns a LinkedIn identifier or link into a VIEW intent for a linkedin.com URL. It targets the
 * LinkedIn app when that package is installed, and otherwise leaves the choice of handler to the
 * system.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.inevent.content.GlobalContents;

public class SocialNetworkHelper {

    public static Intent getOpenLinkedinIntent(Context context, String attendeeLinkedInID) {
        String path;
        // Input containing neither http nor linkedin.com is taken as a bare profile ID, so abc
        // becomes in/abc. A null argument throws here.
        if(!attendeeLinkedInID.contains("http") && !attendeeLinkedInID.contains("linkedin.com")) {
            path = "in/" + attendeeLinkedInID;
        } else {
            if(attendeeLinkedInID.contains("/in/")) {
                path = attendeeLinkedInID.substring(attendeeLinkedInID.indexOf("/in/") + 1);
            } else if(attendeeLinkedInID.contains("/company/")) {
                path = attendeeLinkedInID.substring(attendeeLinkedInID.indexOf("/company/") + 1);
            } else {
                // Any other URL keeps everything after the scheme and host as the path.
                int schemeEnd = attendeeLinkedInID.indexOf("://");
                String rest = schemeEnd >= 0 ? attendeeLinkedInID.substring(schemeEnd + 3) : attendeeLinkedInID;
                int hostEnd = rest.indexOf('/');
                path = hostEnd >= 0 ? rest.substring(hostEnd + 1) : "";
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("https://www.linkedin.com/" + path);
        intent.setData(uri);

        if(GlobalContents.isPackageInstalled("com.linkedin.android", context)){
            intent.setPackage("com.linkedin.android");
        }
        return intent;
    }
}

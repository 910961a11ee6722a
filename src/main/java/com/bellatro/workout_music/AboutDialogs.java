package com.bellatro.workout_music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
    /**
     * The title is resolved on the plain context. The layout and the builder both use the themed
     * wrapper, so they pick up the AboutDialog style. The caller must show the returned dialog.
     */
    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView versionView = (TextView) view.findViewById(R.id.app_version);
        if (versionView != null) {
            // Html.fromHtml lets the format string carry markup. An empty version string from
            // getAppVersion leaves that slot blank rather than failing.
            versionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
        }
        TextView authorView = (TextView) view.findViewById(R.id.app_developer);
        if (authorView != null) {
            authorView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            // The view is made visible explicitly, whatever the layout's own setting is.
            authorView.setVisibility(View.VISIBLE);
        }
        TextView versionSuffixView = (TextView) view.findViewById(R.id.build_version);
        if (versionSuffixView != null) {
            versionSuffixView.setText(context.getString(R.string.about_dialog_build_version, "4.0.9/299"));
        }
        TextView copyrightView = (TextView) view.findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(context.getString(R.string.about_dialog_copyright, "2014"));
        }
        View separatorView = view.findViewById(R.id.about_separator);
        if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
        }
        View promoView = view.findViewById(R.id.about_andromo);
        if (promoView != null) {
            // GONE, unlike INVISIBLE, also removes the view's space, so the hidden promo, logo,
            // banner and notice views leave no gaps.
            promoView.setVisibility(View.GONE);
        }
        View logoView = view.findViewById(R.id.andromo_logo);
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        View bannerView = view.findViewById(R.id.andromo_banner);
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
        View analyticsNoticeView = view.findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null) {
            analyticsNoticeView.setVisibility(View.GONE);
        }
        return new AlertDialog.Builder(themedContext).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * Returns the installed versionName, or an empty string when getPackageInfo throws
     * NameNotFoundException. A null versionName in PackageInfo is passed through as null.
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
}

package com.garlalix.defaultapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Utility;

/**
 * The printer-friendly view of a shared item (the pdfLink of "pdf_url", e.g.
 * "http://appsurl/print?pdfLink=...") or of an article (the "json" extra, shown as HTML). Once
 * loaded it is printed through Android's print service; its bar goes back or shares the link.
 */
public class PdfWebviewActivity extends BaseActivity implements View.OnClickListener {

    public static final String JSON_DATA = "json";
    public static final String PDF_URL = "pdf_url";
    public static final String PREVIOUS_TEMPLATE_NAME = "PREVIOUS_TEMPLATE_NAME";
    private static final String PDF_LINK = "pdfLink=";

    private WebView mWebView;
    private String mShareLink;
    private String mJobName;
    private boolean mPrinted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getIntent().getStringExtra(JSON_DATA);
        mShareLink = getIntent().getStringExtra(PDF_URL);
        mJobName = getIntent().getStringExtra(PREVIOUS_TEMPLATE_NAME);
        if (TextUtils.isEmpty(mJobName)) {
            mJobName = getTitle().toString();
        }
        // The share sheet appends the link unencoded, so it is everything after "pdfLink=".
        boolean isLink = mShareLink != null && mShareLink.contains(PDF_LINK);
        if (isLink) {
            mShareLink = mShareLink.substring(mShareLink.indexOf(PDF_LINK) + PDF_LINK.length());
        }
        setContentView(isLink ? R.layout.activity_pdf_webview : R.layout.activity_pdf);
        mWebView = (WebView) findViewById(isLink ? R.id.pdf_friendly_webview : R.id.webview);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mPrinted) {
                    mPrinted = true;
                    print();
                }
            }
        });
        if (isLink) {
            mWebView.loadUrl(mShareLink);
        } else {
            mWebView.loadDataWithBaseURL(null, json, "text/html", "UTF-8", null);
        }
        Utility.setActivity(PdfWebviewActivity.class);
    }

    /** Hands the page to the print service, which shows its print dialog. */
    private void print() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(mJobName, mWebView.createPrintDocumentAdapter(), null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.share_btn) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, mShareLink);
            startActivity(Intent.createChooser(share, mJobName));
        }
    }
}

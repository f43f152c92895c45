/*
 * Shows a raw HTML resource whose id comes from the "res_id" extra, under a title from the "title"
 * extra. The resource is read and parsed on a background thread, and the result is posted to the
 * UI thread. The yes and no buttons finish the screen with OK or CANCELED.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;

import java.io.InputStream;

public class HtmlPresenterActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_presentor);

        // The progress bar is hidden from the start and is not shown while the content loads.
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        findViewById(R.id.yesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        loadContent();

        // OK is the default result, so leaving by the back button reports OK; only the no button
        // reports CANCELED.
        setResult(RESULT_OK);
    }

    private void loadContent(){
        int resId = getIntent().getIntExtra("res_id", -1);
        // A missing extra gives -1, so the screen closes without showing anything.
        if(resId<0){
            finish();
            return;
        }

        Thread thread = new Thread(new ContentLoader(resId, new ResultCallback<Spanned>(){
            @Override
            public void onResult(Spanned result, Throwable error) {
                // The parsed text can arrive after the activity has closed; isDead is checked
                // before any view is touched.
                if(isDead())
                    return;
                TextView contentText = (TextView) findViewById(R.id.content);
                contentText.setText(result);
            }
        }));
        thread.start();

        String title = getIntent().getStringExtra("title");
        if(title==null) title = "";
        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(title);
    }


    public class ContentLoader implements Runnable {

        private int resId;
        private ResultCallback<Spanned> callback;

        public ContentLoader(int _resId, ResultCallback<Spanned> _callback) {
            resId = _resId;
            callback = _callback;
        }

        @Override
        public void run() {

            Spanned result;
            try {
                InputStream is = GlobalData.getInstance().getContext().getResources().openRawResource(resId);
                // The whole resource is read into one buffer sized by available() and decoded with
                // the platform default charset before HTML parsing; any exception leaves empty
                // text instead of an error.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                result = Html.fromHtml(new String(buffer));
                is.close();
            } catch (Exception e) {
                result = new SpannedString("");
            }

            final Spanned fResult = result;

            if (callback != null) {
                // The result is handed over on the UI thread, because the TextView it fills must
                // be changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(fResult, null);
                        }
                    }
                });
            }
        }
    }

}

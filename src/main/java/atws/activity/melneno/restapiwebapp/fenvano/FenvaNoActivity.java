/*
 * Hosts the FenvaNo web app in a toolbar activity. launch puts a WebAppParams holding the contract
 * id into the intent extras, and createMainFragment passes those same extras to the fragment.
 * onCreateContent binds a quote header holder to the title container. Record updates received as a
 * RecordListener reach that header only while it exists, which is from onCreateContent until
 * onBeforeDestroy.
 */
package atws.activity.melneno.restapiwebapp.fenvano;

import app.fenvano.QuoteDetailsHeaderHolder;

import control.RecordListener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;
import atws.shared.web.WebAppParams;

import control.Record;

public class FenvaNoActivity extends RestWebAppToolbarActivity implements RecordListener {

    /**
     * Non-null only between onCreateContent and onBeforeDestroy. It is cleared before the base
     * teardown, so onRecordUpdated must check it and silently drops updates that arrive outside
     * that window.
     */
    public QuoteDetailsHeaderHolder titleHolder;

    public static void launch(Context context, int conId) {
        Intent intent = new Intent(context, FenvaNoActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().setConid(conId));
        context.startActivity(intent);
    }

    @Override
    public void onCreateContent(Bundle state) {
        super.onCreateContent(state);
        titleHolder = new QuoteDetailsHeaderHolder(requireViewById(R.id.title_container));
    }

    @Override
    public void onBeforeDestroy() {
        titleHolder = null;
        super.onBeforeDestroy();
    }

    @Override
    public void onRecordUpdated(Record record) {
        if (titleHolder != null) {
            titleHolder.updateRecord(record);
        }
    }

    @Override
    public FenvaNoFragment createMainFragment() {
        return FenvaNoFragment.newInstance(getIntent().getExtras());
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_option_analysis;
    }

    @Override
    public String getLogTag() {
        return "FenvaNoActivity";
    }
}

/*
 * Bottom sheet listing second-factor AuthTokens and reporting the user's choice to a
 * SelectAuthListener. The constructor reads the token list from the extras key
 * atws.auth.second_factor.list, copies it, and when the app facade's getFyiIntents returns true
 * appends AuthToken.EMPTY as an Add Method row. Tapping a row calls onAddMethod for that sentinel
 * or onAuthMethodSelected for a real token and then dismisses; cancelling the sheet calls
 * onCancel. The nested adapter renders the sentinel with the add-method text and icon.
 */
package app.locale;

import resources.StringResources;

import app.nav.AppFacade;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.auth.AuthToken;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import atws.shared.util.ScreenMetrics;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import helpers.Checks;

import utils.CommonUtils2;

public class SelectAuthDialog extends BottomSheetDialog {

    /**
     * Receives the user's choice and also supplies the context the sheet is created with.
     */
    public interface SelectAuthListener {
        Context getContext();
        void onAuthMethodSelected(AuthToken secondFactor);
        void onAddMethod();
        void onCancel();
    }

    public final SecondFactorListAdapter adapter;
    public final SelectAuthListener listener;

    public SelectAuthDialog(SelectAuthListener listener, Bundle extras) {
        super(listener.getContext());
        this.listener = listener;

        final LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(LayoutIds.selectAuthDialog, null);

        TextView title = (TextView) layout.findViewById(ViewIds.title);
        title.setText(StringIds.selectAuthTitle);

        TextView desc = (TextView) layout.findViewById(ViewIds.description);
        desc.setText(StringIds.selectAuthDescription);

        @SuppressWarnings("unchecked")
        List<AuthToken> list = (List<AuthToken>) extras.getSerializable("atws.auth.second_factor.list");
        CommonUtils2.logDebug("SelectAuthDialog openeing with:" + list);
        // Copying keeps the appended Add Method row out of the caller's list.
        list = new ArrayList<AuthToken>(list);

        if( AppFacade.getInstance().getFyiIntents() ) {
            // display also [+ Add Method]
            list.add(AuthToken.EMPTY);
        }

        // The adapter ignores the third argument.
        adapter = new SecondFactorListAdapter(inflater, list, null);
        ListView listview = (ListView) layout.findViewById(ViewIds.authList);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> onAuthItemClick(parent, view, position, id));
        listview.setDivider(null);

        setOnCancelListener(di -> onDialogCancel(di));
        setContentView(layout); //Loads the layout as the dialog's contentView


        // Must run after setContentView, since the layout was inflated with no parent and only
        // gets one when set as content.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) layout.getParent().getParent());
        // The peek height is the larger screen dimension, e.g. 1920 on a 1080x1920 screen.
        behavior.setPeekHeight(ScreenMetrics.getMaxDimensionOf(layout.getContext())); // peek height is a max dimension
    }

    private void onDialogCancel(DialogInterface dialog) {
        listener.onCancel();
    }

    public final void onAuthItemClick(AdapterView<?> parent, View view, int position, long id) {
        AuthToken secondFactor = adapter.getItem(position);
        // The sentinel AuthToken.EMPTY marks the Add Method row; in both branches the listener is
        // called before dismiss.
        if( Checks.isSameToken(secondFactor, AuthToken.EMPTY) ) {
            listener.onAddMethod();
            dismiss();
            return;
        }
        listener.onAuthMethodSelected(secondFactor);
        dismiss();
    }

    public static class SecondFactorListAdapter extends BaseAdapter {

        public final List<AuthToken> items;
        public final LayoutInflater inflater;

        public SecondFactorListAdapter(LayoutInflater inflater, List<AuthToken> items, AbstractCallback unused) {
            this(inflater, items);
        }

        public SecondFactorListAdapter(LayoutInflater inflater, List<AuthToken> items) {
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public AuthToken getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id refers to a different token if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // A recycled row is reused; the title and the icon are both set on every call, so
            // nothing from a previous token remains.
            if( convertView == null ) {
                view = inflater.inflate(LayoutIds.selectAuthItem, parent, false);
            } else {
                view = convertView;
            }

            final TextView title = (TextView) view.findViewById(ViewIds.authItemTitle);
            final ImageView checkBox = (ImageView) view.findViewById(ViewIds.authItemIcon);

            AuthToken secondFactor = getItem(position);
            // The sentinel row shows the addMethod string and icon instead of a display name.
            boolean specialItemAddMethod = Checks.isSameToken(secondFactor, AuthToken.EMPTY);

            title.setText(specialItemAddMethod ? StringResources.getString(StringIds.addMethod): secondFactor.getDisplayName() );
            checkBox.setImageResource( specialItemAddMethod ? ResourceIds.addMethodIcon : ResourceIds.authMethodIcon );
            return view;
        }
    }

}

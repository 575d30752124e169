/*
 * Base activity for order screens. Its nav-menu button acts as back, and on submission it returns
 * the message under the order_submit_extra key with RESULT_OK and finishes.
 */
package app.currency;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import atws.activity.base.FragmentHostActivity;

public abstract class OrderSubmitActivity extends FragmentHostActivity {

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override
    public void showOrderSubmitted(String messageText) {
        Intent intent = new Intent();
        intent.putExtra("order_submit_extra", messageText);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

/*
 * Adds three display hooks to the approve/reject callbacks: a prompt with factor type, id, bitmap
 * and challenge; a send result; an item list.
 */
package app.auth2;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import java.util.ArrayList;

import app.action.EnableUserModel;

public interface SecondFactorCallback extends ApprovalCallback
{
    void showPrompt( AlvoVik.SecondFactorType type, String id, Bitmap image, String challenge );
    void showResult( EnableUserModel.SendPhoneResult result );
    void showItems( ArrayList items );
}

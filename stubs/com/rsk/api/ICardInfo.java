// Stand-in for the PDA's ID card reader: what ICard.ReadAll read from the card.
package com.rsk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ICardInfo {
    public String id_num;
    public byte[] finger;
    byte[] photo;
    String text = "";

    public Bitmap getPhotoBitmap() {
        return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    @Override
    public String toString() {
        return text;
    }
}

package jp.solnodex.InAppPurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's purchase database, opened (and created on first use) for the life of the helper.
 */
public class PurchaseDatabase
{
    private static final String DATABASE_NAME = "purchase.db";

    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDb = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public void close() {
        mDb.close();
    }
}

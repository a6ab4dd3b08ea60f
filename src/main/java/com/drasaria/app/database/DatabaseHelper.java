/*
 * Defines the app's local SQLite schema as string constants and manages one shared helper that
 * creates, configures and upgrades the database file. getInstance hands out the single helper, and
 * the platform then calls onConfigure on each connection, onCreate for a new file or onUpgrade
 * with the stored version, and onOpen last. onCreate runs the full current CREATE statements.
 * onUpgrade instead adds tables, indexes and columns step by step through safeCreate and
 * safeAlter, and in its version-13 step inserts reconciling payment rows that it also queues in
 * sync_control. The table and column constants are public so other code builds its queries from
 * the same names.
 */
package com.drasaria.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * DatabaseHelper — Drasaria
 *
 * Singleton SQLiteOpenHelper.
 * NEVER wipe or recreate the database. All changes use ALTER or CREATE IF NOT EXISTS.
 * Owner phone number stored in the data tables as owner_whatsapp_no.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * File name that SQLiteOpenHelper opens or creates in the app's database directory.
     */
    public static final String DATABASE_NAME = "Drasaria.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a lower stored version
     * triggers onUpgrade and a higher one onDowngrade. A schema change needs this raised by one, a
     * new oldVersion < N block in onUpgrade and the same change in the CREATE strings, so that new
     * and upgraded installs end with the same columns.
     */
    public static final int    DATABASE_VERSION = 13;

    /**
     * Holds the application context passed in by getInstance, never an activity context.
     */
    private final Context appContext;



    // ── Table names ───────────────────────────────────────────────
    public static final String TABLE_APP_SETTING   = "app_setting";
    /**
     * These values are the table names on disk. Because upgrades only add tables and columns,
     * changing a value here renames nothing in existing files, and queries would then look for a
     * name those files lack.
     */
    public static final String TABLE_USER_MASTER   = "user_master";
    public static final String TABLE_CUSTOMER      = "customer_master";
    public static final String TABLE_ITEM          = "item_master";
    public static final String TABLE_BILL_MASTER   = "bill_master";
    public static final String TABLE_BILL_DETAIL   = "bill_detail";
    public static final String TABLE_BILL_COLLECTION = "bill_collection";
    public static final String TABLE_REMINDER      = "reminder_detail";
    public static final String TABLE_EXPENSE       = "expense_detail";
    public static final String TABLE_APP_LOG       = "app_log";
    public static final String TABLE_USER_FEEDBACK = "user_feedback";
    public static final String TABLE_SYNC_CONTROL  = "sync_control";
    public static final String TABLE_HEAT_MAP      = "heat_map";

    // app_setting
    public static final String COL_AS_ID                       = "id";
    public static final String COL_AS_LANGUAGE                 = "language";
    public static final String COL_AS_LAST_SYNC_DATE           = "last_sync_date";
    public static final String COL_AS_PAYMENT_OPTION           = "payment_option";
    /**
     * Defaults to 'FREE' in CREATE_TABLE_APP_SETTING.
     */
    public static final String COL_AS_CURRENT_PLAN             = "current_plan";
    public static final String COL_AS_EXPIRY_DATE              = "expiry_date";
    public static final String COL_AS_COUNTRY_CODE             = "country_code";
    public static final String COL_AS_LAST_BACKUP_DATE         = "last_successfull_backup_date";

    // user_master
    public static final String COL_UM_WHATSAPP_NO              = "whatsapp_no";
    public static final String COL_UM_BUSINESS_NAME            = "business_name";
    public static final String COL_UM_OWNER_NAME               = "owner_name";
    public static final String COL_UM_RECEIVE_PAYMENT_DETAILS  = "receive_payment_details";
    public static final String COL_UM_RECEIVE_PAYMENT_DETAILS_2= "receive_payment_details_2";
    public static final String COL_UM_RECEIVE_PAYMENT_DETAILS_3= "receive_payment_details_3";
    public static final String COL_UM_INVOICE_MESSAGE          = "invoice_message";
    public static final String COL_UM_REMINDER_MESSAGE         = "reminder_message";
    public static final String COL_UM_ERROR_LOG                = "error_log";
    /**
     * Screen flags are INTEGER columns; the ten from here to screen_backup default to 1 both in
     * CREATE_TABLE_USER_MASTER and in the version-4 ALTERs, so rows that existed before that
     * upgrade also read 1.
     */
    public static final String COL_UM_SCR_MAKE_BILL            = "screen_make_bill";
    public static final String COL_UM_SCR_RECEIVE_PAYMENT      = "screen_receive_payment";
    public static final String COL_UM_SCR_ADD_EXPENSE          = "screen_add_expense";
    public static final String COL_UM_SCR_REMINDERS            = "screen_reminders";
    public static final String COL_UM_SCR_BUSINESS_HEALTH      = "screen_business_health";
    public static final String COL_UM_SCR_BUSINESS_SALES       = "screen_business_sales";
    public static final String COL_UM_SCR_PROFILE              = "screen_profile";
    public static final String COL_UM_SCR_SUPPORT              = "screen_support";
    public static final String COL_UM_SCR_CUSTOMER_LEDGER      = "screen_customer_ledger";
    public static final String COL_UM_SCR_BACKUP               = "screen_backup";
    /**
     * Shares its name with the app_setting country_code but is a separate column in user_master;
     * it defaults to 'PK' for new rows and, through the version-11 ALTER, for rows that already
     * existed.
     */
    public static final String COL_UM_COUNTRY_CODE             = "country_code";
    // Subscription/activation columns
    public static final String COL_UM_ACTIVE_STATUS            = "active_status";
    /**
     * Together with active_status above, these came in the version-8 step; active_status defaults
     * to 1, validation_status to 0, and the rest start null.
     */
    public static final String COL_UM_REASON_ACTIVE_STATUS     = "reason_active_status";
    public static final String COL_UM_ACTIVE_UNTIL_DATE        = "active_until_date";
    public static final String COL_UM_VALIDATION_STATUS        = "validation_status";
    public static final String COL_UM_OTP_CODE                 = "otp_code";
    // Toggle screens that default to off
    public static final String COL_UM_SCR_SETTINGS             = "screen_settings";
    /**
     * Added with screen_settings in the version-10 step, where rows already present also get 0.
     */
    public static final String COL_UM_SCR_SUBSCRIPTION         = "screen_subscription";
    public static final String COL_UM_SCR_DB_TESTER            = "screen_db_tester";

    // customer_master
    public static final String COL_CM_WHATSAPP_NO              = "whatsapp_no";
    /**
     * customer_master is keyed by whatsapp_no, and that key is what the f_whatsapp_no columns of
     * bill_master, bill_collection and reminder_detail reference.
     */
    public static final String COL_CM_CUSTOMER_NAME            = "customer_name";
    public static final String COL_CM_STATUS                   = "status";
    public static final String COL_CM_ADDRESS                  = "address";

    // bill_master
    public static final String COL_BM_BILL_NO                  = "bill_no";
    /**
     * NOT NULL and bound to customer_master by a foreign key, so with foreign keys on a bill
     * cannot name a customer that does not exist.
     */
    public static final String COL_BM_F_WHATSAPP_NO            = "f_whatsapp_no";
    public static final String COL_BM_BILL_DATE                = "bill_date";
    public static final String COL_BM_NET_TOTAL                = "net_total";
    /**
     * Per-bill received amount; this is the figure the version-13 backfill compares with the
     * recorded collections.
     */
    public static final String COL_BM_NET_RECEIVED_AMOUNT      = "net_received_amount";
    /**
     * TEXT defaulting to 'Open'; older files got it in the version-3 step.
     */
    public static final String COL_BM_STATUS                   = "status";

    // bill_detail
    public static final String COL_BD_ID                       = "id";
    /**
     * References bill_master.bill_no, so deleting a bill removes its detail lines through ON
     * DELETE CASCADE.
     */
    public static final String COL_BD_F_BILL_NO                = "f_bill_no";
    public static final String COL_BD_ITEM_NAME                = "item_name";
    public static final String COL_BD_QTY                      = "qty";
    public static final String COL_BD_PRICE                    = "price";
    public static final String COL_BD_SUB_TOTAL                = "sub_total";

    // bill_collection
    public static final String COL_BC_ID                       = "id";
    /**
     * Collections carry a customer key but no bill number, so the backfill can only match them to
     * bills per customer and owner by amount, not bill by bill.
     */
    public static final String COL_BC_F_WHATSAPP_NO            = "f_whatsapp_no";
    public static final String COL_BC_RECEIVING_DATE           = "receiving_date";
    public static final String COL_BC_RECEIVED_AMOUNT          = "received_amount";
    /**
     * Free text; the backfill writes the fixed value Backfill-Reconciliation here, which sets its
     * rows apart from the others.
     */
    public static final String COL_BC_PAYMENT_MODE             = "payment_mode";

    // reminder_detail
    public static final String COL_RD_ID                       = "id";
    public static final String COL_RD_F_WHATSAPP_NO            = "f_whatsapp_no";
    public static final String COL_RD_REMINDER_DATE            = "reminder_date";
    public static final String COL_RD_REMINDER_MESSAGE         = "reminder_message";

    // expense_detail
    public static final String COL_ED_EXPENSE_ID               = "expense_id";
    public static final String COL_ED_EXPENSE_DATE             = "expense_date";
    public static final String COL_ED_EXPENSE_DETAIL           = "expense_detail";
    public static final String COL_ED_AMOUNT                   = "amount";
    public static final String COL_ED_PAYMENT_MODE             = "payment_mode";

    // app_log
    public static final String COL_AL_ID                       = "id";
    /**
     * Unlike the other four f_whatsapp_no columns, this one may be null and has no foreign key.
     */
    public static final String COL_AL_F_WHATSAPP_NO            = "f_whatsapp_no";
    public static final String COL_AL_DATE                     = "date";
    public static final String COL_AL_ERROR                    = "error";

    // user_feedback
    public static final String COL_UF_ID                       = "id";
    /**
     * This key references user_master, not customer_master, so feedback rows are removed when
     * their user_master row is deleted.
     */
    public static final String COL_UF_F_WHATSAPP_NO            = "f_whatsapp_no";
    public static final String COL_UF_DATE                     = "date";
    public static final String COL_UF_QUESTION                 = "question";
    public static final String COL_UF_ANSWER                   = "answer";
    public static final String COL_UF_STATUS                   = "status";

    // sync_control
    public static final String COL_SC_SYNC_ID                  = "sync_id";
    /**
     * pk_value stores a row's primary key as text and reference_table names the table holding it;
     * the backfill writes new bill_collection ids this way.
     */
    public static final String COL_SC_PK_VALUE                 = "pk_value";
    public static final String COL_SC_REFERENCE_TABLE           = "reference_table";
    /**
     * Defaults to 0, and the backfill also writes 0 explicitly; together with reference_table it
     * makes up idx_sync_control_pending.
     */
    public static final String COL_SC_DELETE_STATUS            = "delete_status";
    public static final String COL_SC_SYNCED_AT                = "synced_at";
    /**
     * Added in the version-12 step with default 0, so entries queued before that read 0.
     */
    public static final String COL_SC_FAIL_COUNT               = "fail_count";

    // heat_map
    public static final String COL_HM_HEATMAP_ID               = "heatmap_id";
    /**
     * Nullable and without a foreign key, unlike the activity columns, which are NOT NULL and
     * indexed together.
     */
    public static final String COL_HM_WHATSAPP_NO              = "whatsapp_no";
    public static final String COL_HM_ACTIVITY_ID              = "activity_id";
    public static final String COL_HM_ACTIVITY_TIME            = "activity_time";

    // item_master
    public static final String COL_IM_ITEM_ID = "item_id";
    /**
     * bill_detail keeps item_name as its own text and has no key into this table, so editing or
     * deleting an item does not touch existing bill lines.
     */
    public static final String COL_IM_ITEM_NAME = "item_name";
    public static final String COL_IM_STATUS = "status";



    // Owner phone column
    public static final String COL_OWNER_WHATSAPP_NO = "owner_whatsapp_no";

    // ── CREATE TABLE statements ───────────────────────────────────
    private static final String CREATE_TABLE_APP_SETTING =
            "CREATE TABLE IF NOT EXISTS " + TABLE_APP_SETTING + " (" +
                    COL_AS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_AS_LANGUAGE + " TEXT, " +
                    COL_AS_LAST_SYNC_DATE + " TEXT, " +
                    COL_AS_PAYMENT_OPTION + " TEXT, " +
                    COL_AS_CURRENT_PLAN + " TEXT DEFAULT 'FREE', " +
                    COL_AS_EXPIRY_DATE + " TEXT, " +
                    COL_AS_COUNTRY_CODE + " TEXT, " +
                    COL_AS_LAST_BACKUP_DATE + " TEXT, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT);";

    /**
     * Full current user_master definition, which already holds every column the upgrade steps add
     * one at a time; onCreate uses it for new files.
     */
    private static final String CREATE_TABLE_USER_MASTER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_MASTER + " (" +
                    COL_UM_WHATSAPP_NO + " TEXT PRIMARY KEY, " +
                    COL_UM_BUSINESS_NAME + " TEXT, " +
                    COL_UM_OWNER_NAME + " TEXT, " +
                    COL_UM_RECEIVE_PAYMENT_DETAILS + " TEXT, " +
                    COL_UM_INVOICE_MESSAGE + " TEXT, " +
                    COL_UM_REMINDER_MESSAGE + " TEXT, " +
                    COL_UM_RECEIVE_PAYMENT_DETAILS_2 + " TEXT, " +
                    COL_UM_RECEIVE_PAYMENT_DETAILS_3 + " TEXT, " +
                    COL_UM_ERROR_LOG + " TEXT DEFAULT 'Y', " +
                    COL_UM_SCR_MAKE_BILL + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_RECEIVE_PAYMENT + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_ADD_EXPENSE + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_REMINDERS + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_BUSINESS_HEALTH + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_BUSINESS_SALES + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_PROFILE + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_SUPPORT + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_CUSTOMER_LEDGER + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_BACKUP + " INTEGER DEFAULT 1, " +
                    COL_UM_SCR_SETTINGS + " INTEGER DEFAULT 0, " +
                    COL_UM_SCR_SUBSCRIPTION + " INTEGER DEFAULT 0, " +
                    COL_UM_SCR_DB_TESTER + " INTEGER DEFAULT 0, " +
                    COL_UM_COUNTRY_CODE + " TEXT DEFAULT 'PK', " +
                    COL_UM_ACTIVE_STATUS + " INTEGER DEFAULT 1, " +
                    COL_UM_REASON_ACTIVE_STATUS + " TEXT, " +
                    COL_UM_ACTIVE_UNTIL_DATE + " TEXT, " +
                    COL_UM_VALIDATION_STATUS + " INTEGER DEFAULT 0, " +
                    COL_UM_OTP_CODE + " TEXT);";

    /**
     * customer_name is NOT NULL; older files got status (default 1) and address through the
     * version-5 ALTERs.
     */
    private static final String CREATE_TABLE_CUSTOMER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CUSTOMER + " (" +
                    COL_CM_WHATSAPP_NO + " TEXT PRIMARY KEY, " +
                    COL_CM_CUSTOMER_NAME + " TEXT NOT NULL, " +
                    COL_CM_STATUS + " INTEGER DEFAULT 1, " +
                    COL_CM_ADDRESS + " TEXT, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT);";

    /**
     * item_id is AUTOINCREMENT, so SQLite does not reuse the ids of deleted items.
     */
    private static final String CREATE_TABLE_ITEM =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ITEM + " (" +
                    COL_IM_ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_IM_ITEM_NAME + " TEXT NOT NULL, " +
                    COL_IM_STATUS + " INTEGER DEFAULT 1, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT);";

    /**
     * Deleting a customer cascades to its bills, and through CREATE_TABLE_BILL_DETAIL on to their
     * lines; both steps need the foreign-key setting from onConfigure. Both amounts start at 0.
     */
    private static final String CREATE_TABLE_BILL_MASTER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BILL_MASTER + " (" +
                    COL_BM_BILL_NO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_BM_F_WHATSAPP_NO + " TEXT NOT NULL, " +
                    COL_BM_BILL_DATE + " TEXT NOT NULL, " +
                    COL_BM_NET_TOTAL + " REAL DEFAULT 0, " +
                    COL_BM_NET_RECEIVED_AMOUNT + " REAL DEFAULT 0, " +
                    COL_BM_STATUS + " TEXT DEFAULT 'Open', " +
                    COL_OWNER_WHATSAPP_NO + " TEXT, " +
                    "FOREIGN KEY (" + COL_BM_F_WHATSAPP_NO + ") " +
                    "REFERENCES " + TABLE_CUSTOMER + "(" + COL_CM_WHATSAPP_NO + ") " +
                    "ON DELETE CASCADE" +
                    ");";

    /**
     * qty is REAL, so fractional quantities fit; it defaults to 1, and price and sub_total default
     * to 0.
     */
    private static final String CREATE_TABLE_BILL_DETAIL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BILL_DETAIL + " (" +
                    COL_BD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_BD_F_BILL_NO + " INTEGER NOT NULL, " +
                    COL_BD_ITEM_NAME + " TEXT NOT NULL, " +
                    COL_BD_QTY + " REAL DEFAULT 1, " +
                    COL_BD_PRICE + " REAL DEFAULT 0, " +
                    COL_BD_SUB_TOTAL + " REAL DEFAULT 0, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT, " +
                    "FOREIGN KEY (" + COL_BD_F_BILL_NO + ") " +
                    "REFERENCES " + TABLE_BILL_MASTER + "(" + COL_BM_BILL_NO + ") " +
                    "ON DELETE CASCADE" +
                      ");";

    /**
     * Cascades from customer_master like bill_master, so a customer's collections are deleted with
     * the customer.
     */
    private static final String CREATE_TABLE_BILL_COLLECTION =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BILL_COLLECTION + " (" +
                    COL_BC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_BC_F_WHATSAPP_NO + " TEXT NOT NULL, " +
                    COL_BC_RECEIVING_DATE + " TEXT NOT NULL, " +
                    COL_BC_RECEIVED_AMOUNT + " REAL DEFAULT 0, " +
                    COL_BC_PAYMENT_MODE + " TEXT, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT, " +
                    "FOREIGN KEY (" + COL_BC_F_WHATSAPP_NO + ") " +
                    "REFERENCES " + TABLE_CUSTOMER + "(" + COL_CM_WHATSAPP_NO + ") " +
                    "ON DELETE CASCADE" +
                    ");";


    /**
     * Also cascades from customer_master; reminder_date is required text.
     */
    private static final String CREATE_TABLE_REMINDER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_REMINDER + " (" +
                    COL_RD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_RD_F_WHATSAPP_NO + " TEXT NOT NULL, " +
                    COL_RD_REMINDER_DATE + " TEXT NOT NULL, " +
                    COL_RD_REMINDER_MESSAGE + " TEXT, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT, " +
                    "FOREIGN KEY (" + COL_RD_F_WHATSAPP_NO + ") " +
                    "REFERENCES " + TABLE_CUSTOMER + "(" + COL_CM_WHATSAPP_NO + ") " +
                    "ON DELETE CASCADE" +
                    ");";

    /**
     * Expenses carry no customer key and no foreign key, only the owner column.
     */
    private static final String CREATE_TABLE_EXPENSE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_EXPENSE + " (" +
                    COL_ED_EXPENSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_ED_EXPENSE_DATE + " TEXT NOT NULL, " +
                    COL_ED_EXPENSE_DETAIL + " TEXT, " +
                    COL_ED_AMOUNT + " REAL DEFAULT 0, " +
                    COL_ED_PAYMENT_MODE + " TEXT, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT);";

    private static final String CREATE_TABLE_APP_LOG =
            "CREATE TABLE IF NOT EXISTS " + TABLE_APP_LOG + " (" +
                    COL_AL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_AL_F_WHATSAPP_NO + " TEXT, " +
                    COL_AL_DATE + " TEXT NOT NULL, " +
                    COL_AL_ERROR + " TEXT, " +
                    COL_OWNER_WHATSAPP_NO + " TEXT);";

    /**
     * status defaults to 'Open', the same default as bill_master.status.
     */
    private static final String CREATE_TABLE_USER_FEEDBACK =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_FEEDBACK + " (" +
                    COL_UF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_UF_F_WHATSAPP_NO + " TEXT NOT NULL, " +
                    COL_UF_DATE + " TEXT NOT NULL, " +
                    COL_UF_QUESTION + " TEXT, " +
                    COL_UF_ANSWER + " TEXT, " +
                    COL_UF_STATUS + " TEXT DEFAULT 'Open', " +
                    "FOREIGN KEY (" + COL_UF_F_WHATSAPP_NO + ") " +
                    "REFERENCES " + TABLE_USER_MASTER + "(" + COL_UM_WHATSAPP_NO + ") " +
                    "ON DELETE CASCADE" +
                    ");";

    /**
     * No foreign key: pk_value is text, so entries can point at rows of any table whatever that
     * table's key type is.
     */
    private static final String CREATE_TABLE_SYNC_CONTROL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SYNC_CONTROL + " (" +
                    COL_SC_SYNC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_SC_PK_VALUE + " TEXT NOT NULL, " +
                    COL_SC_REFERENCE_TABLE + " TEXT NOT NULL, " +
                    COL_SC_DELETE_STATUS + " INTEGER DEFAULT 0, " +
                    COL_SC_SYNCED_AT + " TEXT, " +
                    COL_SC_FAIL_COUNT + " INTEGER DEFAULT 0" +
                    ");";

    /**
     * Index on reference_table then delete_status, serving lookups that filter by table first;
     * created both in onCreate and in the version-6 step.
     */
    private static final String CREATE_INDEX_SYNC_CONTROL_PENDING =
            "CREATE INDEX IF NOT EXISTS idx_sync_control_pending " +
                    "ON " + TABLE_SYNC_CONTROL + " (" +
                    COL_SC_REFERENCE_TABLE + ", " + COL_SC_DELETE_STATUS +
                    ");";

    /**
     * heat_map reaches older files in the version-9 step; activity_id and activity_time are
     * required.
     */
    private static final String CREATE_TABLE_HEAT_MAP =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HEAT_MAP + " (" +
                    COL_HM_HEATMAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_HM_WHATSAPP_NO + " TEXT, " +
                    COL_HM_ACTIVITY_ID + " INTEGER NOT NULL, " +
                    COL_HM_ACTIVITY_TIME + " TEXT NOT NULL" +
                    ");";

    /**
     * Composite index on activity_id then activity_time, created right after its table in both
     * onCreate and the version-9 step.
     */
    private static final String CREATE_INDEX_HEAT_MAP_ACTIVITY =
            "CREATE INDEX IF NOT EXISTS idx_heat_map_activity " +
                    "ON " + TABLE_HEAT_MAP + " (" +
                    COL_HM_ACTIVITY_ID + ", " + COL_HM_ACTIVITY_TIME +
                    ");";


    // ── Singleton ─────────────────────────────────────────────────

    private static DatabaseHelper instance;


    /**
     * Returns the application context saved by the constructor, not the context passed to
     * getInstance.
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * synchronized so two threads making the first call at once cannot build two helpers. Only the
     * first call's context is used; later calls return the same helper whatever context they pass.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so holding the helper in a
            // static field does not keep an activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way in; SQLiteOpenHelper opens the file lazily, on the
     * first getWritableDatabase or getReadableDatabase call, not here.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context;
    }

    /**
     * SQLite leaves foreign keys off on each new connection, so the ON DELETE CASCADE clauses only
     * act because this runs on every connection before onCreate, onUpgrade or onOpen.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Enable foreign key enforcement
        db.setForeignKeyConstraintsEnabled(true);
    }

    // ── onCreate ──────────────────────────────────────────────────

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: Creating all tables");

        // Groups all fifteen statements in one transaction; each uses IF NOT EXISTS, so running
        // them on a file that already has some of the tables or indexes is harmless.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_TABLE_APP_SETTING);
            db.execSQL(CREATE_TABLE_USER_MASTER);
            db.execSQL(CREATE_TABLE_CUSTOMER);
            db.execSQL(CREATE_TABLE_ITEM);
            db.execSQL(CREATE_TABLE_BILL_MASTER);
            db.execSQL(CREATE_TABLE_BILL_DETAIL);
            db.execSQL(CREATE_TABLE_BILL_COLLECTION);
            db.execSQL(CREATE_TABLE_REMINDER);
            db.execSQL(CREATE_TABLE_EXPENSE);
            db.execSQL(CREATE_TABLE_APP_LOG);
            db.execSQL(CREATE_TABLE_USER_FEEDBACK);
            db.execSQL(CREATE_TABLE_SYNC_CONTROL);
            db.execSQL(CREATE_INDEX_SYNC_CONTROL_PENDING);
            db.execSQL(CREATE_TABLE_HEAT_MAP);
            db.execSQL(CREATE_INDEX_HEAT_MAP_ACTIVITY);

            // Reached only when every execSQL above has succeeded.
            db.setTransactionSuccessful();
            Log.d(TAG, "onCreate: All 13 tables created successfully");
        } catch (Exception e) {
            // The exception is logged and not rethrown; endTransaction then runs without the
            // success mark.
            Log.e(TAG, "onCreate: Failed", e);
        } finally {
            db.endTransaction();
        }
    }

    // ── onUpgrade ─────────────────────────────────────────────────
    // NEVER drops tables. NEVER recreates database.
    // All changes use ALTER TABLE or CREATE TABLE IF NOT EXISTS only.

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block below runs when the stored version is older than its number, in ascending
        // order, so a file at version 1 passes through all twelve blocks and a file at version 10
        // runs only those for 11, 12 and 13.
        Log.d(TAG, "onUpgrade: v" + oldVersion + " → v" + newVersion);

        if (oldVersion < 2) {
            // error_log defaults to 'Y' for user_master rows that already exist, too.
            safeAlter(db, TABLE_USER_MASTER, COL_UM_ERROR_LOG + " TEXT DEFAULT 'Y'");
            safeCreate(db, CREATE_TABLE_APP_LOG);
        }
        if (oldVersion < 3) {
            safeAlter(db, TABLE_BILL_MASTER,
                      COL_BM_STATUS + " TEXT DEFAULT 'Open'");
            safeCreate(db, CREATE_TABLE_USER_FEEDBACK);
        }
        if (oldVersion < 4) {
            // SQLite's ADD COLUMN adds one column per statement, so each flag gets its own call,
            // and one failing leaves the others unaffected.
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_MAKE_BILL + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_RECEIVE_PAYMENT + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_ADD_EXPENSE + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_REMINDERS + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_BUSINESS_HEALTH + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_BUSINESS_SALES + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_PROFILE + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_SUPPORT + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_CUSTOMER_LEDGER + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_BACKUP + " INTEGER DEFAULT 1");
        }
        if (oldVersion < 5) {
            // Rows already present get status 1 and a null address.
            safeAlter(db, TABLE_CUSTOMER,   COL_CM_STATUS  + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_CUSTOMER,   COL_CM_ADDRESS + " TEXT");
            safeAlter(db, TABLE_ITEM,       COL_IM_STATUS  + " INTEGER DEFAULT 1");
        }
        // For a file older than 6, safeCreate builds sync_control from the current definition,
        // which already has synced_at and fail_count; the ALTER here and the one in the version-12
        // block then fail with a duplicate-column error that safeAlter only logs.
        if (oldVersion < 6) {
            safeCreate(db, CREATE_TABLE_SYNC_CONTROL);
            safeCreate(db, CREATE_INDEX_SYNC_CONTROL_PENDING);
            safeAlter(db, TABLE_SYNC_CONTROL, COL_SC_SYNCED_AT + " TEXT");
        }
        if (oldVersion < 7) {
            // Adds the owner column to nine tables; rows already present get null there.
            safeAlter(db, TABLE_APP_SETTING,      COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_CUSTOMER,         COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_ITEM,             COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_BILL_MASTER,      COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_BILL_DETAIL,      COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_BILL_COLLECTION,  COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_REMINDER,         COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_EXPENSE,          COL_OWNER_WHATSAPP_NO + " TEXT");
            safeAlter(db, TABLE_APP_LOG,          COL_OWNER_WHATSAPP_NO + " TEXT");
        }
        if (oldVersion < 8) {
            safeAlter(db, TABLE_USER_MASTER, COL_UM_ACTIVE_STATUS        + " INTEGER DEFAULT 1");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_REASON_ACTIVE_STATUS  + " TEXT");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_ACTIVE_UNTIL_DATE     + " TEXT");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_VALIDATION_STATUS     + " INTEGER DEFAULT 0");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_OTP_CODE              + " TEXT");
        }
        if (oldVersion < 9) {
            // Table first, then index, because the index needs its table to exist.
            safeCreate(db, CREATE_TABLE_HEAT_MAP);
            safeCreate(db, CREATE_INDEX_HEAT_MAP_ACTIVITY);
        }
        if (oldVersion < 10) {
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_SETTINGS     + " INTEGER DEFAULT 0");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_SUBSCRIPTION + " INTEGER DEFAULT 0");
            safeAlter(db, TABLE_USER_MASTER, COL_UM_SCR_DB_TESTER    + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 11) {
            safeAlter(db, TABLE_USER_MASTER, COL_UM_COUNTRY_CODE + " TEXT DEFAULT 'PK'");
        }
        if (oldVersion < 12) {
            safeAlter(db, TABLE_SYNC_CONTROL, COL_SC_FAIL_COUNT + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 13) {
            // Historical-data reconciliation: for each customer, the part of the bills'
            // net_received_amount not covered by recorded bill_collection rows is added,
            // oldest bill first, as synthetic backfill collections.
            try {
                // Unlike safeAlter and safeCreate, the backfill is wrapped as a whole: one
                // exception stops the remaining pairs and is logged, and onUpgrade still returns
                // normally.
                backfillHistoricalCashCollections(db);
                Log.d(TAG, "onUpgrade v13: historical cash-bill backfill complete");
            } catch (Exception e) {
                Log.e(TAG, "onUpgrade v13: backfill failed", e);
            }
        }
        // Reached even when a step failed, because every step catches its own exceptions.
        Log.d(TAG, "onUpgrade: Complete. Data preserved.");
    }

    /**
     * Runs once, in the v13 step. For every (customer, owner) pair that has bills, it compares the
     * received amounts on that pair's bills with what bill_collection already records for the
     * same pair. The part that is not covered is inserted as new collection rows, each also queued
     * in sync_control. Writes happen inside the upgrade transaction that SQLiteOpenHelper opens
     * around onUpgrade.
     */
    private void backfillHistoricalCashCollections(SQLiteDatabase db) {
        // distinct (customer, owner) pairs that have at least one bill
        Cursor custCursor = db.rawQuery(
                "SELECT DISTINCT " + COL_BM_F_WHATSAPP_NO + ", " + COL_OWNER_WHATSAPP_NO +
                        " FROM " + TABLE_BILL_MASTER, null);
        if (custCursor == null) return;
        // One pass per pair; DISTINCT treats null owners as equal, so all of a customer's
        // owner-less bills form a single pair.
        while (custCursor.moveToNext()) {
            String customerPhone = custCursor.getString(0);
            String ownerPhone    = custCursor.getString(1);
            // Bills saved before the owner column existed have a null owner, which is matched
            // with IS NULL, since a null cannot be bound as an argument.
            String ownerClause = COL_OWNER_WHATSAPP_NO + (ownerPhone == null ? " IS NULL" : " = ?");
            // The argument count matches the placeholders: one for the customer, plus one only
            // when the owner clause uses = ?.
            String[] pairArgs  = ownerPhone == null
                    ? new String[]{customerPhone} : new String[]{customerPhone, ownerPhone};

            // total collections recorded for this customer under this owner
            double totalCollected = 0;
            // The sum is filtered by customer and owner, as the bill query below is, so rows
            // backfilled for another owner's bills do not count as covering these.
            Cursor sumCursor = db.rawQuery(
                    "SELECT SUM(" + COL_BC_RECEIVED_AMOUNT + ") FROM " + TABLE_BILL_COLLECTION +
                            " WHERE " + COL_BC_F_WHATSAPP_NO + " = ? AND " + ownerClause,
                    pairArgs);
            // SUM over no rows yields NULL, which getDouble reads back from SQLite as 0.0, so a
            // pair without collections starts with totalCollected 0.
            if (sumCursor != null) {
                if (sumCursor.moveToFirst()) totalCollected = sumCursor.getDouble(0);
                sumCursor.close();
            }

            // walk bills oldest-first; whatever part of a bill's received amount is not
            // covered by the recorded collections becomes a backfill collection
            double receivedSoFar = 0;
            // bill_date is TEXT, so the ascending order is a string comparison of the stored
            // values.
            Cursor billCursor = db.rawQuery(
                    "SELECT " + COL_BM_NET_RECEIVED_AMOUNT + ", " + COL_BM_BILL_DATE +
                            " FROM " + TABLE_BILL_MASTER +
                            " WHERE " + COL_BM_F_WHATSAPP_NO + " = ? AND " + ownerClause +
                            " ORDER BY " + COL_BM_BILL_DATE + " ASC",
                    pairArgs);
            if (billCursor == null) continue;
            while (billCursor.moveToNext()) {
                double billReceived = billCursor.getDouble(0);
                String billDate = billCursor.getString(1);
                // Bills with a zero or negative received amount are skipped and do not advance
                // receivedSoFar.
                if (billReceived <= 0) continue;
                // Recorded collections are used up on bills in date order. With totalCollected 150
                // and received amounts 100 then 80, the first bill gives 100 - max(0, 150 - 0) =
                // -50, so nothing is inserted and receivedSoFar becomes 100; the second gives 80 -
                // max(0, 150 - 100) = 30, so a row of 30 is inserted. With totalCollected 0, each
                // bill's full received amount is inserted.
                double uncovered = billReceived - Math.max(0, totalCollected - receivedSoFar);
                receivedSoFar += billReceived;
                // The 0.01 margin keeps rounding leftovers from double arithmetic from becoming
                // near-zero rows.
                if (uncovered > 0.01) {
                    ContentValues cv = new ContentValues();
                    cv.put(COL_BC_F_WHATSAPP_NO, customerPhone);
                    // The new row takes the bill's own date and the same owner value, null
                    // included, so the sum query for this pair would count it.
                    cv.put(COL_BC_RECEIVING_DATE, billDate);
                    cv.put(COL_BC_RECEIVED_AMOUNT, uncovered);
                    cv.put(COL_BC_PAYMENT_MODE, "Backfill-Reconciliation");
                    cv.put(COL_OWNER_WHATSAPP_NO, ownerPhone);
                    // insert returns -1 on failure instead of throwing, and in that case no queue
                    // entry is written.
                    long localId = db.insert(TABLE_BILL_COLLECTION, null, cv);
                    if (localId != -1) {
                        ContentValues sc = new ContentValues();
                        // The queue entry points at the new row by its id as text plus the table
                        // name; synced_at stays null and fail_count takes its default of 0.
                        sc.put(COL_SC_PK_VALUE, String.valueOf(localId));
                        sc.put(COL_SC_REFERENCE_TABLE, TABLE_BILL_COLLECTION);
                        sc.put(COL_SC_DELETE_STATUS, 0);
                        db.insert(TABLE_SYNC_CONTROL, null, sc);
                    }
                }
            }
            // Closed once per pair, while custCursor stays open across the whole outer loop.
            billCursor.close();
        }
        custCursor.close();
    }

    // ── onDowngrade — Prevent accidental recreation ───────────────

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a newer DB with older code — just warn, don't wipe
        Log.w(TAG, "onDowngrade: keeping DB untouched.");
    }

    // ── onOpen ────────────────────────────────────────────────────

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Changing the journal mode needs a writable connection, so read-only opens keep whatever
        // mode the file already has.
        if (!db.isReadOnly()) {
            try {
                // Write-ahead logging lets readers proceed during writes without blocking.
                // The pragma runs only when its cursor is stepped.
                Cursor wal = db.rawQuery("PRAGMA journal_mode=WAL", null);
                wal.moveToFirst();
                wal.close();
                Log.d(TAG, "onOpen: WAL enabled");
            } catch (Exception e) {
                // A failure keeps the current journal mode and does not stop the open.
                Log.w(TAG, "onOpen: WAL failed - " + e.getMessage());
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────

    private void safeAlter(SQLiteDatabase db, String table, String colDef) {
        // onUpgrade uses this so that one column that cannot be added, for example because it
        // already exists, does not stop the remaining steps. colDef is the column name followed by
        // its type and default, placed straight after ADD COLUMN.
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + colDef);
        } catch (Exception e) {
            Log.w(TAG, "safeAlter: " + table + " " + colDef + " — " + e.getMessage());
        }
    }

    /**
     * Same pattern for CREATE TABLE and CREATE INDEX strings; because those use IF NOT EXISTS, an
     * existing table or index is not an error here.
     */
    private void safeCreate(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.w(TAG, "safeCreate failed — " + e.getMessage());
        }
    }
}

/*
 * Owns the app's SQLite database through ORMLite. It creates one table per entity class, migrates
 * or rebuilds those tables when the schema version changes, and hands out one cached DAO per
 * entity. The platform's open helper calls onCreate on a fresh database and onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade asks MigrationHelper for the steps between
 * the two versions and applies them; when that fails it falls back to forceUpgrade, which drops
 * every table and reruns onCreate. clearDatabase does the same drop-and-create on demand, and its
 * lists, onCreate and forceUpgrade all name the same 32 entity classes, so a new entity must be
 * added to each list and given a DAO field and getter.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Because it extends ORMLite's open helper, the platform decides when onCreate and onUpgrade run,
 * and the inherited getDao builds the DAOs from the table config resource passed to the
 * constructor.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Log tag for the Log.d calls made while upgrading.
     */
    public static final String TAG = "Database";

    /**
     * Within this class only onCreate assigns this, and only after all its tables were created. It
     * stays null in a process where the database already existed at the current version and no
     * rebuild ran. clearDatabase reads its own local connection source and does not update it.
     */
    public static ConnectionSource cs;
    /**
     * Upgrades that start below this version skip migration and rebuild everything. For example,
     * an oldVersion of 175 is rebuilt, while 176 and above go through MigrationHelper.
     */
    public static final int MIN_VERSION = 176;
    /**
     * Passed to the open helper as the schema version. Raising it makes the next open of an older
     * file call onUpgrade with the stored version as oldVersion and this value as newVersion.
     */
    public static final int DATABASE_VERSION = 182;

    /**
     * Each DAO field starts null and is filled by its getter on first use, then reused. Dropping
     * or recreating tables leaves these fields untouched, so a DAO obtained before clearDatabase
     * or forceUpgrade is the one still returned afterwards.
     */
    private Dao<Person, Integer> personDao = null;
    private Dao<Event, Integer> eventDao = null;
    private Dao<PersonEvent, Integer> personEventDao = null;
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Speaker, Integer> speakerDao = null;
    private Dao<SpeakerEvent, Integer> speakerEventDao = null;
    private Dao<SpeakerLecture, Integer> speakerLectureDao = null;
    private Dao<Tag, Integer> tagDao = null;
    private Dao<PersonTag, Integer> personTagDao = null;
    private Dao<LectureTag, Integer> lectureTagDao = null;
    private Dao<Chat, Integer> chatDao = null;
    private Dao<PersonChat, Integer> personChatDao = null;
    private Dao<Tool, Integer> toolDao = null;
    private Dao<Badge, Integer> badgeDao = null;
    private Dao<Material, Integer> materialDao = null;
    private Dao<Meeting, Integer> meetingDao = null;
    private Dao<PersonMeeting, Integer> personMeetingDao = null;
    private Dao<Photo, Integer> photoDao = null;
    private Dao<UpdateManager, Integer> updateManagerDao = null;
    private Dao<Sponsor, Integer> sponsorDao = null;
    private Dao<Stream, Integer> streamDao = null;
    private Dao<Feed, Integer> feedDao = null;
    private Dao<EventTool, Integer> eventToolDao = null;
    private Dao<Notification, Integer> notificationDao = null;
    private Dao<LinkItem, Integer> linkDao = null;
    private Dao<SponsorLecture, Integer> sponsorLectureDao = null;
    private Dao<Category, Integer> categoryDao = null;
    private Dao<PendingRequest, Integer> pendingRequestDao = null;
    private Dao<Lodging, Integer> lodgingDao = null;
    private Dao<EventPrinter, Integer> eventPrinterDao = null;
    private Dao<GamificationTask, Integer> gamificationDao = null;
    private Dao<Enrollment, Integer> enrollmentDao = null;

    public DatabaseHelper(Context context) {
        // Database file name, no cursor factory, the schema version, and the raw resource holding
        // ORMLite's table config, which getDao uses instead of scanning annotations at runtime.
        super(context, "ventbundle.ventbundle.db", null, DATABASE_VERSION, R.raw.orm_config);
    }

    /**
     * Empties the whole database by dropping every entity table and creating it again, which loses
     * all rows. It can be called at any time the helper exists. It is not tied to a version change
     * and reports nothing to the caller.
     */
    public void clearDatabase() {
        // Sets the ORMLite logger level property to FATAL before the bulk table work, the same as
        // onCreate and forceUpgrade do.
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");

        try {
            // Local variable that shadows the static cs field; the field keeps whatever onCreate
            // last stored.
            ConnectionSource cs = getConnectionSource();
            // The true argument tells ORMLite to ignore errors while dropping, so a table that
            // does not exist yet does not stop the sequence.
            TableUtils.dropTable(cs, Person.class, true);
            TableUtils.dropTable(cs, Event.class, true);
            TableUtils.dropTable(cs, PersonEvent.class, true);
            TableUtils.dropTable(cs, Lecture.class, true);
            TableUtils.dropTable(cs, Speaker.class, true);
            TableUtils.dropTable(cs, SpeakerEvent.class, true);
            TableUtils.dropTable(cs, SpeakerLecture.class, true);
            TableUtils.dropTable(cs, Tag.class, true);
            TableUtils.dropTable(cs, PersonTag.class, true);
            TableUtils.dropTable(cs, LectureTag.class, true);
            TableUtils.dropTable(cs, Chat.class, true);
            TableUtils.dropTable(cs, PersonChat.class, true);
            TableUtils.dropTable(cs, Tool.class, true);
            TableUtils.dropTable(cs, Badge.class, true);
            TableUtils.dropTable(cs, Material.class, true);
            TableUtils.dropTable(cs, Meeting.class, true);
            TableUtils.dropTable(cs, PersonMeeting.class, true);
            TableUtils.dropTable(cs, Photo.class, true);
            TableUtils.dropTable(cs, UpdateManager.class, true);
            TableUtils.dropTable(cs, Stream.class, true);
            TableUtils.dropTable(cs, Feed.class, true);
            TableUtils.dropTable(cs, EventTool.class, true);
            TableUtils.dropTable(cs, Notification.class, true);
            TableUtils.dropTable(cs, LinkItem.class, true);
            TableUtils.dropTable(cs, Category.class, true);
            TableUtils.dropTable(cs, Sponsor.class, true);
            TableUtils.dropTable(cs, SponsorLecture.class, true);
            TableUtils.dropTable(cs, PendingRequest.class, true);
            TableUtils.dropTable(cs, Lodging.class, true);
            TableUtils.dropTable(cs, EventPrinter.class, true);
            TableUtils.dropTable(cs, GamificationTask.class, true);
            TableUtils.dropTable(cs, Enrollment.class, true);

            // Create again
            TableUtils.createTable(cs, Person.class);
            // The create order matches the drop order above. Each class is created with plain
            // createTable, so if one drop was skipped by an ignored error, the create for that
            // table throws and the remaining creates are not run.
            TableUtils.createTable(cs, Event.class);
            TableUtils.createTable(cs, PersonEvent.class);
            TableUtils.createTable(cs, Lecture.class);
            TableUtils.createTable(cs, Speaker.class);
            TableUtils.createTable(cs, SpeakerEvent.class);
            TableUtils.createTable(cs, SpeakerLecture.class);
            TableUtils.createTable(cs, Tag.class);
            TableUtils.createTable(cs, PersonTag.class);
            TableUtils.createTable(cs, LectureTag.class);
            TableUtils.createTable(cs, Chat.class);
            TableUtils.createTable(cs, PersonChat.class);
            TableUtils.createTable(cs, Tool.class);
            TableUtils.createTable(cs, Badge.class);
            TableUtils.createTable(cs, Material.class);
            TableUtils.createTable(cs, Meeting.class);
            TableUtils.createTable(cs, PersonMeeting.class);
            TableUtils.createTable(cs, Photo.class);
            TableUtils.createTable(cs, UpdateManager.class);
            TableUtils.createTable(cs, Stream.class);
            TableUtils.createTable(cs, Feed.class);
            TableUtils.createTable(cs, EventTool.class);
            TableUtils.createTable(cs, Notification.class);
            TableUtils.createTable(cs, LinkItem.class);
            TableUtils.createTable(cs, Category.class);
            TableUtils.createTable(cs, Sponsor.class);
            TableUtils.createTable(cs, SponsorLecture.class);
            TableUtils.createTable(cs, PendingRequest.class);
            TableUtils.createTable(cs, Lodging.class);
            TableUtils.createTable(cs, EventPrinter.class);
            TableUtils.createTable(cs, GamificationTask.class);
            TableUtils.createTable(cs, Enrollment.class);
        } catch (SQLException e) {
            // A SQLException anywhere leaves the database part dropped and part recreated. The
            // caller is not told, because the exception is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The platform runs this when the database file is new, and forceUpgrade runs it after
     * dropping everything. It creates the tables in the same order as the other lists.
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");

        try {
            // The platform wraps this callback in a transaction that commits when it returns
            // normally. Since the SQLException below is swallowed, a failure partway still commits
            // the tables created before it, and the rest are missing.
            TableUtils.createTable(connectionSource, Person.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, PersonEvent.class);
            TableUtils.createTable(connectionSource, Lecture.class);
            TableUtils.createTable(connectionSource, Speaker.class);
            TableUtils.createTable(connectionSource, SpeakerEvent.class);
            TableUtils.createTable(connectionSource, SpeakerLecture.class);
            TableUtils.createTable(connectionSource, Tag.class);
            TableUtils.createTable(connectionSource, PersonTag.class);
            TableUtils.createTable(connectionSource, LectureTag.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, PersonChat.class);
            TableUtils.createTable(connectionSource, Tool.class);
            TableUtils.createTable(connectionSource, Badge.class);
            TableUtils.createTable(connectionSource, Material.class);
            TableUtils.createTable(connectionSource, Meeting.class);
            TableUtils.createTable(connectionSource, PersonMeeting.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, UpdateManager.class);
            TableUtils.createTable(connectionSource, Stream.class);
            TableUtils.createTable(connectionSource, Feed.class);
            TableUtils.createTable(connectionSource, EventTool.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, LinkItem.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Sponsor.class);
            TableUtils.createTable(connectionSource, SponsorLecture.class);
            TableUtils.createTable(connectionSource, PendingRequest.class);
            TableUtils.createTable(connectionSource, Lodging.class);
            TableUtils.createTable(connectionSource, EventPrinter.class);
            TableUtils.createTable(connectionSource, GamificationTask.class);
            TableUtils.createTable(connectionSource, Enrollment.class);
            // Stored last, so the static field is set only when every createTable call above
            // succeeded.
            DatabaseHelper.cs = connectionSource;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between a full rebuild and stepwise migration. Too-old databases and any exception
     * during migration both end in forceUpgrade, which discards all data. The platform runs this
     * inside the upgrade transaction and then records newVersion.
     */
    @Override
    public void onUpgrade(
        final SQLiteDatabase sqLiteDatabase,
        final ConnectionSource connectionSource,
        int oldVersion,
        final int newVersion
    ) {
        // oldVersion and newVersion are ints, formatted with %s, which prints their decimal
        // values.
        Log.d(TAG, String.format("onUpgrade, oldVersion=[%s], newVersion=[%s]", oldVersion, newVersion));

        // With MIN_VERSION 176, an oldVersion of 170 returns here after the rebuild, and
        // MigrationHelper is never consulted.
        if (oldVersion < MIN_VERSION) {
            Log.d(TAG, "Database too old, rebuilding it...");
            forceUpgrade(sqLiteDatabase, connectionSource);
            return;
        }

        // MigrationHelper is used statically. It is cleared and populated here before any version
        // is added, and every later call in this method depends on this order.
        MigrationHelper.clear();
        MigrationHelper.populate();

        try {
            // Every version after the stored one, up to and including the target, is passed to
            // add. For oldVersion 178 and newVersion 182 that is 179, 180, 181 and 182. When the
            // two are equal the loop adds nothing.
            for (int v = oldVersion + 1; v <= newVersion; v++) {
                MigrationHelper.add(v);
            }

            // The returned keys drive the loop below, each looked up again with get. The log
            // reports how many there are, not how many versions were added.
            List<Integer> versions = MigrationHelper.getReady();
            Log.d(TAG, String.format("Found a total of %s update statements", versions.size()));

            // Steps run in the order of the returned list, and each step touches one table or runs
            // one SQL string.
            for (Integer version : versions) {
                MigrationHelper.Migration statement = MigrationHelper.get(version);
                // The flags are checked in this order, so recreate wins over create, create over
                // drop, and drop over a raw statement. Recreate empties the table by dropping it
                // before creating it from the current entity class.
                if (statement.recreate) {
                    TableUtils.dropTable(connectionSource, statement.table, true);
                    TableUtils.createTable(connectionSource, statement.table);
                } else if (statement.create) {
                    // Plain createTable throws if the table already exists, which sends the whole
                    // upgrade to the rebuild in the catch.
                    TableUtils.createTable(connectionSource, statement.table);
                } else if (statement.drop) {
                    // Errors are ignored here as in the other drops, so dropping a missing table
                    // is not a failure.
                    TableUtils.dropTable(connectionSource, statement.table, true);
                } else if (statement.statement != null) {
                    // Each raw statement gets its own transaction, nested in the upgrade's. A
                    // statement that throws changes nothing, and the nested transaction is still
                    // marked successful: ended unmarked, it would roll back the whole upgrade,
                    // the rebuild in the catch below included. Steps that already ran are not
                    // undone here.
                    sqLiteDatabase.beginTransaction();
                    // No catch here, so an exception from execSQL leaves through the finally and
                    // reaches the catch below, ending all migration.
                    try {
                        Log.d(TAG, String.format("Executing statement: \"%s\"", statement.statement));
                        sqLiteDatabase.execSQL(statement.statement);
                    } finally {
                        sqLiteDatabase.setTransactionSuccessful();
                        sqLiteDatabase.endTransaction();
                    }
                }
            }
        } catch (Exception e) {
            // Catches any Exception, not only SQLException, so any failure in the steps above
            // leads to a full rebuild. Tables already migrated in this run are dropped with the
            // rest.
            e.printStackTrace();
            Log.d(TAG, "Can't migrate databases, bootstrap database, data will be lost.");
            forceUpgrade(sqLiteDatabase, connectionSource);
        }
    }

    /**
     * Drops every entity table, then runs onCreate to build them again and to set the static
     * connection source. Used for versions below MIN_VERSION and after a failed migration.
     */
    private void forceUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");

        try {
            // Drops use ignoreErrors true, so tables missing from an old schema do not stop the
            // loop. A SQLException that still escapes skips onCreate and leaves the database
            // without those tables.
            TableUtils.dropTable(connectionSource, Person.class, true);
            TableUtils.dropTable(connectionSource, Event.class, true);
            TableUtils.dropTable(connectionSource, PersonEvent.class, true);
            TableUtils.dropTable(connectionSource, Lecture.class, true);
            TableUtils.dropTable(connectionSource, Speaker.class, true);
            TableUtils.dropTable(connectionSource, SpeakerEvent.class, true);
            TableUtils.dropTable(connectionSource, SpeakerLecture.class, true);
            TableUtils.dropTable(connectionSource, Tag.class, true);
            TableUtils.dropTable(connectionSource, PersonTag.class, true);
            TableUtils.dropTable(connectionSource, LectureTag.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, PersonChat.class, true);
            TableUtils.dropTable(connectionSource, Tool.class, true);
            TableUtils.dropTable(connectionSource, Badge.class, true);
            TableUtils.dropTable(connectionSource, Material.class, true);
            TableUtils.dropTable(connectionSource, Meeting.class, true);
            TableUtils.dropTable(connectionSource, PersonMeeting.class, true);
            TableUtils.dropTable(connectionSource, Photo.class, true);
            TableUtils.dropTable(connectionSource, UpdateManager.class, true);
            TableUtils.dropTable(connectionSource, Stream.class, true);
            TableUtils.dropTable(connectionSource, Feed.class, true);
            TableUtils.dropTable(connectionSource, EventTool.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, LinkItem.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Sponsor.class, true);
            TableUtils.dropTable(connectionSource, SponsorLecture.class, true);
            TableUtils.dropTable(connectionSource, PendingRequest.class, true);
            TableUtils.dropTable(connectionSource, Lodging.class, true);
            TableUtils.dropTable(connectionSource, EventPrinter.class, true);
            TableUtils.dropTable(connectionSource, GamificationTask.class, true);
            TableUtils.dropTable(connectionSource, Enrollment.class, true);

            // The same SQLiteDatabase and connection source are passed on, so the creates run
            // inside the platform's upgrade transaction.
            onCreate(sqliteDatabase, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every getter below follows this pattern: the first call asks ORMLite's getDao for the class,
     * and later calls return the stored DAO. A SQLException from getDao leaves the field null, so
     * the next call tries again.
     */
    public Dao<Person, Integer> getPersonDao() throws SQLException {
        if (personDao == null) {
            personDao = getDao(Person.class);
        }
        return personDao;
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = getDao(Event.class);
        }
        return eventDao;
    }

    public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException {
        if (personEventDao == null) {
            personEventDao = getDao(PersonEvent.class);
        }
        return personEventDao;
    }

    public Dao<Lecture, Integer> getLectureDao() throws SQLException {
        if (lectureDao == null) {
            lectureDao = getDao(Lecture.class);
        }
        return lectureDao;
    }

    public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
        if (speakerDao == null) {
            speakerDao = getDao(Speaker.class);
        }
        return speakerDao;
    }

    /**
     * Declared in a different order from the fields, but works the same way as the other getters.
     */
    public Dao<SponsorLecture, Integer> getSponsorLectureDao() throws SQLException {
        if (sponsorLectureDao == null) {
            sponsorLectureDao = getDao(SponsorLecture.class);
        }
        return sponsorLectureDao;
    }

    public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException {
        if (speakerEventDao == null) {
            speakerEventDao = getDao(SpeakerEvent.class);
        }
        return speakerEventDao;
    }

    public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException {
        if (speakerLectureDao == null) {
            speakerLectureDao = getDao(SpeakerLecture.class);
        }
        return speakerLectureDao;
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        if (tagDao == null) {
            tagDao = getDao(Tag.class);
        }
        return tagDao;
    }

    public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException {
        if (personTagDao == null) {
            personTagDao = getDao(PersonTag.class);
        }
        return personTagDao;
    }

    public Dao<LectureTag, Integer> getLectureTagDao() throws SQLException {
        if (lectureTagDao == null) {
            lectureTagDao = getDao(LectureTag.class);
        }
        return lectureTagDao;
    }

    public Dao<Chat, Integer> getChatDao() throws SQLException {
        if (chatDao == null) {
            chatDao = getDao(Chat.class);
        }
        return chatDao;
    }

    public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException {
        if (personChatDao == null) {
            personChatDao = getDao(PersonChat.class);
        }
        return personChatDao;
    }

    public Dao<Tool, Integer> getToolDao() throws SQLException {
        if (toolDao == null) {
            toolDao = getDao(Tool.class);
        }
        return toolDao;
    }

    public Dao<Badge, Integer> getBadgeDao() throws SQLException {
        if (badgeDao == null) {
            badgeDao = getDao(Badge.class);
        }
        return badgeDao;
    }

    public Dao<Material, Integer> getMaterialDao() throws SQLException {
        if (materialDao == null) {
            materialDao = getDao(Material.class);
        }
        return materialDao;
    }

    public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
        if (meetingDao == null) {
            meetingDao = getDao(Meeting.class);
        }
        return meetingDao;
    }

    public Dao<PersonMeeting, Integer> getPersonMeetingDao() throws SQLException {
        if (personMeetingDao == null) {
            personMeetingDao = getDao(PersonMeeting.class);
        }
        return personMeetingDao;
    }

    public Dao<Photo, Integer> getPhotoDao() throws SQLException {
        if (photoDao == null) {
            photoDao = getDao(Photo.class);
        }
        return photoDao;
    }

    public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException {
        if (updateManagerDao == null) {
            updateManagerDao = getDao(UpdateManager.class);
        }
        return updateManagerDao;
    }

    public Dao<Sponsor, Integer> getSponsorDao() throws SQLException {
        if (sponsorDao == null) {
            sponsorDao = getDao(Sponsor.class);
        }
        return sponsorDao;
    }

    public Dao<Stream, Integer> getStreamDao() throws SQLException {
        if (streamDao == null) {
            streamDao = getDao(Stream.class);
        }
        return streamDao;
    }

    public Dao<Feed, Integer> getFeedDao() throws SQLException {
        if (feedDao == null) {
            feedDao = getDao(Feed.class);
        }
        return feedDao;
    }

    public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
        if (eventToolDao == null) {
            eventToolDao = getDao(EventTool.class);
        }
        return eventToolDao;
    }

    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(Notification.class);
        }
        return notificationDao;
    }

    /**
     * The getter name differs from the entity; it returns the DAO for LinkItem.
     */
    public Dao<LinkItem, Integer> getLinkDao() throws SQLException {
        if (linkDao == null) {
            linkDao = getDao(LinkItem.class);
        }
        return linkDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

    public Dao<PendingRequest, Integer> getPendingRequestDao() throws SQLException {
        if (pendingRequestDao == null) {
            pendingRequestDao = getDao(PendingRequest.class);
        }
        return pendingRequestDao;
    }

    public Dao<Lodging, Integer> getLodgingDao() throws SQLException {
        if (lodgingDao == null) {
            lodgingDao = getDao(Lodging.class);
        }
        return lodgingDao;
    }

    public Dao<EventPrinter, Integer> getEventPrinterDao() throws SQLException {
        if (eventPrinterDao == null) {
            eventPrinterDao = getDao(EventPrinter.class);
        }
        return eventPrinterDao;
    }

    /**
     * Returns the DAO for GamificationTask, the entity this getter's field holds.
     */
    public Dao<GamificationTask, Integer> getGamificationDao() throws SQLException {
        if (gamificationDao == null) {
            gamificationDao = getDao(GamificationTask.class);
        }
        return gamificationDao;
    }

    /**
     * Last of the lazily cached DAOs. Like the others, it is keyed by an Integer id, as its
     * generic type declares.
     */
    public Dao<Enrollment, Integer> getEnrollmentDao() throws SQLException {
        if (enrollmentDao == null) {
            enrollmentDao = getDao(Enrollment.class);
        }
        return enrollmentDao;
    }
}

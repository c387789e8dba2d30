package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm (io.realm), whose native library loads only on Android. It keeps the app's
 * objects in memory, in the order they were created, and hands out the stored objects themselves,
 * so setters called inside a transaction change what is stored. Every commit writes the whole
 * store as JSON to the file the default configuration names in the app's files dir, and a new
 * Application's init and setDefaultConfiguration read it back.
 */
public class Realm {

    private static final Gson GSON = new Gson();
    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    /** One writer at a time, as in Realm; a thread's second beginTransaction throws. */
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final Realm INSTANCE = new Realm();
    private static Context context;
    private static RealmConfiguration configuration;
    /** The tables and each object's fields as they were when the write transaction began. */
    private static Map<Class<?>, List<RealmObject>> before;
    private static Map<RealmObject, JsonElement> fieldsBefore;

    public static void init(Context context) {
        synchronized (STORE) {
            Realm.context = context.getApplicationContext();
            STORE.clear();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        Realm.configuration = configuration;
        synchronized (STORE) {
            STORE.clear();
            File file = file();
            if (!file.exists()) {
                return;
            }
            try (Reader reader = new FileReader(file)) {
                JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
                long version = root.get("schemaVersion").getAsLong();
                // A file whose version is newer than the configuration's still loads here, while
                // Realm refuses a lower schema version.
                if (version < configuration.schemaVersion && configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(), version, configuration.schemaVersion);
                }
                for (Map.Entry<String, JsonElement> table : root.getAsJsonObject("tables").entrySet()) {
                    Class<?> clazz = Class.forName(table.getKey(), true, Realm.class.getClassLoader());
                    List<RealmObject> objects = table(clazz);
                    for (JsonElement object : table.getValue().getAsJsonArray()) {
                        objects.add((RealmObject) GSON.fromJson(object, clazz));
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    /** The instance is shared by every caller and thread, so close() leaves it usable. */
    public static Realm getDefaultInstance() {
        // In Realm, init alone sets a default configuration, so getDefaultInstance works after it;
        // here setDefaultConfiguration must also run first.
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        }
        return INSTANCE;
    }

    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (STORE) {
            // The query reads a copy of the table taken now, so later creations and deletions
            // don't show in it, unlike Realm's live results.
            return new RealmQuery<>(snapshot(clazz));
        }
    }

    public void beginTransaction() {
        if (WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE.lock();
        synchronized (STORE) {
            before = new LinkedHashMap<>();
            fieldsBefore = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : STORE.entrySet()) {
                before.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject object : table.getValue()) {
                    fieldsBefore.put(object, GSON.toJsonTree(object));
                }
            }
        }
    }

    /** Ends the write transaction, undoing what it created, deleted and changed; nothing is saved. */
    public void cancelTransaction() {
        checkInTransaction();
        try {
            synchronized (STORE) {
                STORE.clear();
                STORE.putAll(before);
                for (Map.Entry<RealmObject, JsonElement> entry : fieldsBefore.entrySet()) {
                    Object saved = GSON.fromJson(entry.getValue(), entry.getKey().getClass());
                    for (Class<?> clazz = saved.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                        for (Field field : clazz.getDeclaredFields()) {
                            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                                field.setAccessible(true);
                                field.set(entry.getKey(), field.get(saved));
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            WRITE.unlock();
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            save();
        } finally {
            WRITE.unlock();
        }
    }

    public boolean isInTransaction() {
        return WRITE.isHeldByCurrentThread();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            // Realm refuses this call for a model with a primary key; here such a model is created
            // without one.
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (STORE) {
                table(clazz).add(object);
            }
            // The caller gets the stored object itself, not a managed proxy, so setting its fields
            // outside a transaction does not throw as it does in Realm.
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        checkInTransaction();
        Field key = null;
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                key = field;
            }
        }
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key");
        }
        for (E stored : snapshot(clazz)) {
            if (RealmQuery.same(value(stored, key.getName()), primaryKey)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
            }
        }
        E object = createObject(clazz);
        try {
            key.setAccessible(true);
            key.set(object, primaryKey);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    static void delete(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        synchronized (STORE) {
            for (List<RealmObject> table : STORE.values()) {
                table.removeIf(objects::contains);
            }
        }
    }

    /** Reads a model field by name, as the queries name them. */
    static Object value(Object object, String name) {
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
    }

    private static void checkInTransaction() {
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> snapshot(Class<E> clazz) {
        synchronized (STORE) {
            return new ArrayList<>((List<E>) table(clazz));
        }
    }

    private static List<RealmObject> table(Class<?> clazz) {
        return STORE.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static File file() {
        return new File(context.getFilesDir(), configuration.name);
    }

    private static void save() {
        JsonObject tables = new JsonObject();
        synchronized (STORE) {
            for (Map.Entry<Class<?>, List<RealmObject>> table : STORE.entrySet()) {
                tables.add(table.getKey().getName(), GSON.toJsonTree(table.getValue()));
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", configuration.schemaVersion);
        root.add("tables", tables);
        try (Writer writer = new FileWriter(file())) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file(), e);
        }
    }
}

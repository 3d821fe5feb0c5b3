/*
 * Serves the current user's profile as one result item and caches it per user in a table shared by
 * every instance; callers who are not authenticated share one entry under _global. A get with a
 * cached entry is answered under the read lock. Every other request takes the write lock, saves
 * the input item to the profile session, and copies the profile: attributes of the session's first
 * item into the output before caching a copy. Settings from the data path are then added to the
 * output on each call, and getValue reads the same cache without touching the session.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.ContextHolder;
import LanveZa.ProfileReader;
import LanveZa.RsbRequest;
import LanveZa.RsbSession;
import LanveZa.ServiceContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

public class Profile implements RSBOperation {

    public static final String PROFILE_OPERATION_NAME = "RSBProfileOperation";

    public static final String ADMIN_USERS = "admin_users";

    private String user = null;
    /**
     * Static, so every instance and request sees the same cache, keyed by user name or _global and
     * guarded by the static locks below.
     */
    private static Hashtable userItems = new Hashtable ();

    private static final ReadWriteLock lock = new ReentrantReadWriteLock ();
    private static final Lock readLock = lock.readLock ();
    private static final Lock writeLock = lock.writeLock ();

    public String info () {
        return "<rsb:info desc='" + 
            "Manages ExampleHub profile settings." +
            "'>" +
            "<ns prefix='profile' name='http://www.vendor.example/ns?ProfileOps/v1'/>" +
            "<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace' default='get' req='true'/>" +
            "<input name=profile:* desc='The profile attribute to be manipulated.'/>" +
            "<output name=profile:* desc='The profile as a result of the action.'/>" +
            "</rsb:info>";
    }
    
    public Profile () {
    }

    public void exec (RSBContext ctx) throws RSBException {
        RsbRequest engine = ((ConnectorContext) ctx).getHost ();
        ProfileReader reader = new ProfileReader (engine.settings.dataPath);
        Hashtable settings = reader.read ();
        RSBItem item = ctx.getOutputItem ();
        RSBItem global = ctx.createItem ();
        global.copyFrom (item);
        boolean found = false;

        String user = getCurrentUser ();

        String action = ctx.getInput ("action");

        // Only a get can be answered from the cache; update, delete, replace and a get with no
        // cached entry all fall through to the session.
        readLock.lock ();
        try {
            if (action.toLowerCase ().equals ("get") && user != null && user.length () > 0 && userItems.containsKey (user)) {
                item.copyFrom ((RSBItem) userItems.get (user));
                found = true;
            } else if (action.toLowerCase ().equals ("get") && (user == null || user.length () == 0) && userItems.containsKey ("_global")) {
                item.copyFrom ((RSBItem) userItems.get ("_global"));
                found = true;
            }
        } finally {
            readLock.unlock ();
        }

        // The read lock is released before the write lock is taken, because a
        // ReentrantReadWriteLock cannot upgrade a held read lock, and a thread that tried would
        // block on itself.
        if (!found) {
            writeLock.lock ();
            try {
                RsbSession session = new RsbSession (engine.settings.dataPath, engine.settings.dataUrl);
                // Without a profile item in the session, nothing is saved and the output is cached
                // as it stands.
                if (session.hasItem ("profile")) {
                    RSBItem newItem = session.createItem ();
                    newItem.copyFrom (ctx.getInputItem ());
                    newItem.setAttr ("user", user);
                    newItem.setAttr ("action", action);
                    session.saveItem ("profile", newItem);
                    RSBItem[] result = session.getItems ();
                    if (result == null) throw new RSBException ("rsbProfile", "An unexpected exception happened in profile event.");
                    if (result != null && result.length > 0) {
                        RSBItem profile = result[0];
                        for (int i=0; i<profile.listAttrs ().length; i++) {
                            String key = profile.listAttrs ()[i];
                            if (key.startsWith ("profile:")) {
                                item.setAttr (key, profile.getAttr (key));
                                // Keys ending in _global also go into the global copy, which later
                                // overwrites the shared _global entry.
                                if (key.endsWith ("_global")) global.setAttr (key, profile.getAttr (key));
                            }
                        }
                    }
                }
                
                RSBItem cachedItem = ctx.createItem ();
                cachedItem.copyFrom (item);
                // For a named user, an existing _global entry is updated in place from the global
                // copy, but no entry is created when none exists.
                if (user != null && user.length() != 0) {
                    if (user != null && user.length () > 0) {
                        userItems.put (user, cachedItem);
                        RSBItem globalItem = (RSBItem) userItems.get ("_global");
                        if (globalItem != null) globalItem.copyFrom (global);
                    }
                } else {
                    userItems.put ("_global", cachedItem);
                }
            } finally {
                writeLock.unlock ();
            }
        }

        // Append the stored settings as profile attributes
        for (Enumeration e = settings.keys (); e.hasMoreElements ();) {
            // Settings are added after the cache copy is made, so cached items never hold them,
            // and ProfileReader reads them again on each call.
            String key = (String) e.nextElement ();
            item.setAttr ("profile:" + key, (String) settings.get (key));
        }
        ctx.pushItem ();
    }

    /**
     * Looks up the cached entry of the current user, or _global when no one is signed in, and
     * returns null when nothing is cached, since the session is never consulted here.
     */
    public String getValue (String attr) throws RSBException {
        String user = getCurrentUser ();
        readLock.lock ();
        try {
            if (user != null && user.length () > 0 && userItems.containsKey (user)) {
                return ((RSBItem) userItems.get (user)).getAttr ("profile:" + attr);
            } else if ((user == null || user.length () == 0) && userItems.containsKey ("_global")) {
                return ((RSBItem) userItems.get ("_global")).getAttr ("profile:" + attr);
            } else return null;
        } finally {
            readLock.unlock ();
        }
    }

    /**
     * Returns null when there is no current service context or it is not authenticated, which
     * sends callers to the _global entry.
     */
    private String getCurrentUser () {
        String user = null;
        ServiceContext ctx = ContextHolder.getCurrent ();
        if (ctx != null && ctx.isAuthenticated ()) user = ctx.getUser ();
        return user;
    }

}

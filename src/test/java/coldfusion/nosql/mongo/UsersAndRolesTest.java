/*
 * Exercises the user and role commands exposed on a database object: creating, reading, granting,
 * revoking, updating and dropping. It then signs in as a created user through a datasource struct.
 * All calls go through `call` on handles from the shared `support` fixture. The `user`, `role`,
 * `privilege` and `actions` helpers unwrap the `users` or `roles` arrays that the get commands
 * return and build privilege structs. Users and roles live in `DB`, while the sign-in user lives
 * in `SIGNIN_DB`, so `dropAllUsers` on `DB` does not remove the user the sign-in test needs.
 */
package coldfusion.nosql.mongo;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static coldfusion.nosql.mongo.MongoTestSupport.array;
import static coldfusion.nosql.mongo.MongoTestSupport.call;
import static coldfusion.nosql.mongo.MongoTestSupport.field;
import static coldfusion.nosql.mongo.MongoTestSupport.struct;
import static org.junit.jupiter.api.Assertions.*;

class UsersAndRolesTest {
    private static final String DB = "usersandroles";
    private static final String SIGNIN_DB = "usersandroles_signin";
    private static MongoTestSupport support;

    @BeforeAll
    static void start() throws Exception {
        support = MongoTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    @Test
    void usersAreCreatedReadChangedAndDropped() throws Throwable {
        Object db = call(support.handle, "db", DB);
        // `roles` is given as plain role names here; `grantRolesToUser` below also accepts a
        // struct naming a role and its database.
        call(db, "createUser", struct("user", "ann", "pwd", "pw1", "roles", array("read"), "customData", struct("team", "a")));
        call(db, "createUser", struct("user", "bob", "pwd", "pw1", "roles", array()));
        MongoCommandException duplicate = assertThrows(MongoCommandException.class,
                () -> call(db, "createUser", struct("user", "ann", "pwd", "pw2", "roles", array())));
        // Creating `ann` a second time fails at the server with a MongoCommandException carrying
        // code 51003.
        assertEquals(51003, duplicate.getErrorCode());

        Map ann = user(db, "ann");
        assertEquals(List.of("read"), field(ann.get("roles"), "role"));
        assertEquals("a", ((Map) ann.get("customData")).get("team"));
        // `getUsers` lists both users, `ann` before `bob`.
        assertEquals(List.of("ann", "bob"), field(((Map) call(db, "getUsers")).get("users"), "user"));

        call(db, "grantRolesToUser", "ann", array("readWrite", struct("role", "dbAdmin", "db", DB)));
        call(db, "revokeRolesFromUser", "ann", array("read"));
        call(db, "updateUser", "ann", struct("customData", struct("team", "b")));
        ann = user(db, "ann");
        // After `read` is revoked, the granted roles remain in grant order: `readWrite`, then
        // `dbAdmin`.
        assertEquals(List.of("readWrite", "dbAdmin"), field(ann.get("roles"), "role"));
        assertEquals("b", ((Map) ann.get("customData")).get("team"));

        // `showCredentials` makes `getUser` include the stored SCRAM-SHA-256 credential, so a new
        // `storedKey` after `changeUserPassword` shows the password changed.
        Object before = ((Map) user(db, "ann", struct("showCredentials", true)).get("credentials")).get("SCRAM-SHA-256");
        call(db, "changeUserPassword", "ann", "pw3");
        Object after = ((Map) user(db, "ann", struct("showCredentials", true)).get("credentials")).get("SCRAM-SHA-256");
        assertNotEquals(((Map) before).get("storedKey"), ((Map) after).get("storedKey"));

        call(db, "dropUser", "ann");
        // `removeUser` removes a user just as `dropUser` does; both users are gone afterwards.
        call(db, "removeUser", "bob");
        assertEquals(List.of(), ((Map) call(db, "getUsers")).get("users"));
        // Dropping a user that no longer exists fails with code 11.
        assertEquals(11, assertThrows(MongoCommandException.class, () -> call(db, "dropUser", "ann")).getErrorCode());

        call(db, "createUser", struct("user", "cid", "pwd", "pw1", "roles", array()));
        call(db, "createUser", struct("user", "dee", "pwd", "pw1", "roles", array()));
        // `dropAllUsers` reports the count removed in `n`: the two users `cid` and `dee`.
        assertEquals(2, ((Number) ((Map) call(db, "dropAllUsers")).get("n")).intValue());
        assertEquals(List.of(), ((Map) call(db, "getUsers")).get("users"));
    }

    @Test
    void rolesAreCreatedGrantedAndDropped() throws Throwable {
        Object db = call(support.handle, "db", DB);
        call(db, "createRole", struct("role", "clerk", "privileges", array(privilege("orders", "find")), "roles", array()));
        // A role may be created from its name alone, with no privileges or roles.
        call(db, "createRole", struct("role", "lead"));

        call(db, "grantPrivilegesToRole", "clerk", array(privilege("orders", "insert", "update")));
        call(db, "revokePrivilegesFromRole", "clerk", array(privilege("orders", "update")));
        // Granting `insert` and `update` on the same `orders` resource merges into the one
        // privilege, and revoking `update` leaves `find`, `insert`; `actions` also checks that
        // only one privilege exists.
        assertEquals(List.of("find", "insert"), actions(role(db, "clerk")));

        call(db, "grantRolesToRole", "lead", array("clerk", "read"));
        call(db, "revokeRolesFromRole", "lead", array("read"));
        Map lead = role(db, "lead");
        assertEquals(List.of("clerk"), field(lead.get("roles"), "role"));
        // `lead` holds no privileges of its own, so its first inherited privilege is `clerk`'s
        // `orders` privilege with `find` and `insert`.
        assertEquals(List.of("find", "insert"), ((Map) ((List) lead.get("inheritedPrivileges")).get(0)).get("actions"));
        // Granting a role that does not exist fails with code 31.
        assertEquals(31, assertThrows(MongoCommandException.class,
                () -> call(db, "grantRolesToRole", "lead", array("nosuchrole"))).getErrorCode());

        // `updateRole` replaces the privileges outright: only `remove` on `invoices` remains, not
        // added to the earlier actions.
        call(db, "updateRole", "clerk", struct("privileges", array(privilege("invoices", "remove"))));
        assertEquals(List.of("remove"), actions(role(db, "clerk")));
        assertEquals(List.of("clerk", "lead"), field(((Map) call(db, "getRoles")).get("roles"), "role"));

        call(db, "dropRole", "clerk");
        assertEquals(List.of(), ((Map) call(db, "getRole", "clerk")).get("roles"));
        // Dropping `clerk` also removes it from `lead`'s inherited roles, so `lead` is left with
        // an empty roles array.
        assertEquals(List.of(), role(db, "lead").get("roles"));
        // Only `lead` remains at this point, so `dropAllRoles` reports `n` as 1.
        assertEquals(1, ((Number) ((Map) call(db, "dropAllRoles")).get("n")).intValue());
        assertEquals(List.of(), ((Map) call(db, "getRoles")).get("roles"));
    }

    @Test
    void userAndRoleNamesMustBeGivenAsStrings() throws Throwable {
        Object db = call(support.handle, "db", DB);
        for (String kind : List.of("user", "role")) {
            String create = kind.equals("user") ? "createUser" : "createRole";
            // Both create commands check the name before anything else: a missing key and a
            // non-string value such as 42 give different messages, built from `kind`.
            assertEquals("The " + kind + " name is missing.", assertThrows(MongoConfigException.class,
                    () -> call(db, create, struct("pwd", "x1", "roles", array()))).getMessage());
            assertEquals("The " + kind + " name must be a string.", assertThrows(MongoConfigException.class,
                    () -> call(db, create, struct(kind, 42, "pwd", "x1", "roles", array()))).getMessage());
        }
    }

    @Test
    void datasourceWithCredentialsSignsIn() throws Throwable {
        Object db = call(support.handle, "db", SIGNIN_DB);
        call(db, "createCollection", "signedin");
        call(db, "createUser", struct("user", "eve", "pwd", "right", "roles", array("readWrite")));
        // A null mechanism leaves `authMechanism` unset so the driver picks one; the second pass
        // forces SCRAM-SHA-1. Both must list the collection created above.
        for (Object mechanism : new Object[]{null, "SCRAM-SHA-1"}) {
            CFMongoServiceHandle handle = handle("right", mechanism);
            try {
                assertTrue(((List) call(call(handle, "db", SIGNIN_DB), "getCollectionNames")).contains("signedin"));
            } finally {
                handle.close();
            }
        }
        // Building a handle with the wrong password does not throw; the refusal surfaces on the
        // first command, as a MongoSecurityException whose cause carries code 18.
        CFMongoServiceHandle wrong = handle("wrong", null);
        try {
            MongoSecurityException refused = assertThrows(MongoSecurityException.class,
                    () -> call(call(wrong, "db", SIGNIN_DB), "getCollectionNames"));
            assertEquals(18, ((MongoCommandException) refused.getCause()).getErrorCode());
        } finally {
            wrong.close();
        }
    }

    /**
     * Adds `eve`'s credentials to the support settings, with `authSource` set to the database
     * where `eve` was created, and adds `authMechanism` only when one is given.
     */
    private static CFMongoServiceHandle handle(String password, Object mechanism) {
        Map settings = support.settings();
        settings.putAll(struct("username", "eve", "password", password, "authSource", SIGNIN_DB));
        if (mechanism != null) {
            settings.put("authMechanism", mechanism);
        }
        return (CFMongoServiceHandle) support.factory.getServiceHandle(settings);
    }

    private static Map user(Object db, String name, Object... options) throws Throwable {
        // Only the first option struct is passed on, and only when one is given, so `getUser` is
        // called with either one or two arguments.
        Object[] args = options.length == 0 ? new Object[]{name} : new Object[]{name, options[0]};
        return (Map) ((List) ((Map) call(db, "getUser", args)).get("users")).get(0);
    }

    private static Map role(Object db, String name) throws Throwable {
        // `showPrivileges` makes the returned role include `privileges` and `inheritedPrivileges`,
        // which the role assertions read.
        return (Map) ((List) ((Map) call(db, "getRole", name, struct("showPrivileges", true))).get("roles")).get(0);
    }

    private static Map privilege(String collection, String... actions) {
        // The cast passes `actions` as the varargs array itself, so each action becomes its own
        // array element instead of one nested array.
        return struct("resource", struct("db", DB, "collection", collection), "actions", array((Object[]) actions));
    }

    private static Object actions(Map role) {
        List privileges = (List) role.get("privileges");
        assertEquals(1, privileges.size());
        return ((Map) privileges.get(0)).get("actions");
    }
}

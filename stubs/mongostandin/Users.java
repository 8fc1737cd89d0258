/*
 * Part of the MongoDB server stand-in (see StandInBackend): users, roles and sign-in, which the library
 * lacks. Users and roles are kept as a MongoDB server keeps them, as documents with _id "db.name" in the
 * hidden admin.system.users and admin.system.roles collections; sign-in is ScramAuth against them.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handles user and role commands against documents kept in admin.system.users and
 * admin.system.roles, and answers sign-in through ScramAuth; the comments below note where it does
 * less than a MongoDB server.
 */
final class Users implements StandInBackend.Feature {
    private static final List<String> MECHANISMS = List.of("SCRAM-SHA-1", "SCRAM-SHA-256");
    private static final List<String> BUILTIN = List.of("read", "readWrite", "dbAdmin", "dbOwner", "userAdmin");
    private static final List<String> ADMIN_BUILTIN = List.of("readAnyDatabase", "readWriteAnyDatabase",
            "dbAdminAnyDatabase", "userAdminAnyDatabase", "clusterAdmin", "clusterManager", "clusterMonitor",
            "hostManager", "backup", "restore", "root");

    private final ScramAuth scram = new ScramAuth();

    @Override
    public Document handle(StandInBackend backend, Channel channel, String db, String command, Document query,
                           StandInBackend.Next next) {
        MongoCollection<?> users;
        MongoCollection<?> roles;
        Document user;
        Document role;
        String name;
        String lower = command.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "ismaster":
                Document reply = next.call(db, command, query);
                if (query.get("saslSupportedMechs") instanceof String) {
                    user = find(backend.collection("admin", "system.users"), (String) query.get("saslSupportedMechs"));
                    if (user != null) {
                        reply.put("saslSupportedMechs", user.get("mechanisms"));
                    }
                }
                return reply;
            case "saslstart":
            case "saslcontinue":
                // During the handshake these come as OP_QUERY, where the library closes the connection on
                // an exception instead of replying, so a refusal is returned as an error reply here.
                try {
                    users = backend.collection("admin", "system.users");
                    return lower.equals("saslstart") ? scram.start(db, query, id -> find(users, id))
                            : scram.next(query);
                } catch (MongoServerError e) {
                    return new Document("ok", 0.0).append("errmsg", e.getMessageWithoutErrorCode())
                            .append("code", e.getCode()).append("codeName", e.getCodeName());
                }
            case "createuser":
                users = backend.collection("admin", "system.users");
                name = (String) query.get(command);
                if (find(users, db + "." + name) != null) {
                    throw new MongoServerError(51003, "Location51003", "User \"" + name + "@" + db + "\" already exists");
                }
                if (!(query.get("roles") instanceof List)) {
                    throw new MongoServerError(2, "BadValue", "\"createUser\" command requires a \"roles\" array");
                }
                if (!(query.get("pwd") instanceof String)) {
                    throw new MongoServerError(2, "BadValue", "Must provide a 'pwd' field for all user documents");
                }
                users.addDocument(setUser(backend, db,
                        new Document("_id", db + "." + name).append("user", name).append("db", db), query));
                return ok();
            case "updateuser":
                users = backend.collection("admin", "system.users");
                save(users, setUser(backend, db, user(users, db, query.get(command)), query));
                return ok();
            case "dropuser":
                users = backend.collection("admin", "system.users");
                users.deleteDocuments(new Document("_id", user(users, db, query.get(command)).get("_id")), 1);
                return ok();
            case "dropallusersfromdatabase":
                return reply("n", backend.collection("admin", "system.users").deleteDocuments(new Document("db", db), 0));
            case "grantrolestouser":
            case "revokerolesfromuser":
                users = backend.collection("admin", "system.users");
                user = user(users, db, query.get(command));
                changeRoles(backend, db, user, query, lower.startsWith("grant"));
                save(users, user);
                return ok();
            case "usersinfo":
                return usersInfo(backend, db, query.get(command), query);
            case "createrole":
                roles = backend.collection("admin", "system.roles");
                name = (String) query.get(command);
                if (find(roles, db + "." + name) != null) {
                    throw new MongoServerError(51002, "Location51002", "Role \"" + name + "@" + db + "\" already exists");
                }
                roles.addDocument(new Document("_id", db + "." + name).append("role", name).append("db", db)
                        .append("privileges", grant(new ArrayList<>(), query.get("privileges")))
                        .append("roles", refs(backend, query.get("roles"), db)));
                return ok();
            case "updaterole":
                roles = backend.collection("admin", "system.roles");
                role = role(roles, db, query.get(command));
                if (query.containsKey("privileges")) {
                    role.put("privileges", grant(new ArrayList<>(), query.get("privileges")));
                }
                if (query.containsKey("roles")) {
                    role.put("roles", refs(backend, query.get("roles"), db));
                }
                save(roles, role);
                return ok();
            case "droprole":
                roles = backend.collection("admin", "system.roles");
                role = role(roles, db, query.get(command));
                drop(backend, role);
                return ok();
            case "dropallrolesfromdatabase":
                roles = backend.collection("admin", "system.roles");
                List<Document> dropped = query(roles, new Document("db", db));
                dropped.forEach(r -> drop(backend, r));
                return reply("n", dropped.size());
            case "grantprivilegestorole":
            case "revokeprivilegesfromrole":
                roles = backend.collection("admin", "system.roles");
                role = role(roles, db, query.get(command));
                if (lower.startsWith("grant")) {
                    grant((List<Document>) role.get("privileges"), query.get("privileges"));
                } else {
                    revoke((List<Document>) role.get("privileges"), (List<?>) query.get("privileges"));
                }
                save(roles, role);
                return ok();
            // No cycle check is made, so a role may be granted itself directly or through other
            // roles, which a server refuses. The inherit method stops at roles it has already
            // reached, so such a cycle does not loop.
            case "grantrolestorole":
            case "revokerolesfromrole":
                roles = backend.collection("admin", "system.roles");
                role = role(roles, db, query.get(command));
                changeRoles(backend, db, role, query, lower.startsWith("grant"));
                save(roles, role);
                return ok();
            case "rolesinfo":
                return rolesInfo(backend, db, query.get(command), query);
            default:
                return next.call(db, command, query);
        }
    }

    private Document usersInfo(StandInBackend backend, String db, Object which, Document query) {
        // Only usersInfo: 1 and a single user name are read. A {user, db} document, an array or
        // forAllDBs, all of which a server accepts, becomes an _id string that matches no user.
        Document filter = which instanceof Number ? new Document("db", db) : new Document("_id", db + "." + which);
        if (query.get("filter") != null) {
            filter = new Document("$and", List.of(filter, query.get("filter")));
        }
        List<Document> found = query(backend.collection("admin", "system.users"), filter);
        for (Document user : found) {
            if (!Utils.isTrue(query.get("showCredentials"))) {
                user.remove("credentials");
            }
            if (!Utils.isTrue(query.get("showAuthenticationRestrictions"))) {
                user.remove("authenticationRestrictions");
            }
            if (Utils.isTrue(query.get("showPrivileges"))) {
                inherit(backend, user, new ArrayList<>());
            }
        }
        return reply("users", found);
    }

    private Document rolesInfo(StandInBackend backend, String db, Object which, Document query) {
        List<Document> found = new ArrayList<>();
        if (which instanceof Number) {
            found.addAll(query(backend.collection("admin", "system.roles"), new Document("db", db)));
            if (Utils.isTrue(query.get("showBuiltinRoles"))) {
                List<String> builtin = new ArrayList<>(BUILTIN);
                builtin.addAll("admin".equals(db) ? ADMIN_BUILTIN : List.of());
                // Built-in roles come back with no privileges and no inherited roles, whereas a
                // server lists the privileges that each built-in role grants.
                builtin.forEach(r -> found.add(lookup(backend, ref(r, db))));
            }
        } else {
            // A single role name or {role, db} document is read. An array of roles, which a server
            // accepts, becomes a role value that finds nothing, so the reply is empty.
            Document role = lookup(backend, ref(which, db));
            if (role != null) {
                found.add(role);
            }
        }
        List<Document> result = new ArrayList<>();
        for (Document role : found) {
            Document info = new Document("role", role.get("role")).append("db", role.get("db"))
                    .append("isBuiltin", !role.containsKey("_id")).append("roles", role.get("roles"));
            List<Document> privileges = grant(new ArrayList<>(), role.get("privileges"));
            inherit(backend, info, privileges);
            if (Utils.isTrue(query.get("showPrivileges"))) {
                info.putIfNotNull("privileges", role.get("privileges"));
            } else {
                info.remove("inheritedPrivileges");
            }
            result.add(info);
        }
        return reply("roles", result);
    }

    /** Adds inheritedRoles and inheritedPrivileges (the given privileges plus those of all roles reached). */
    private void inherit(StandInBackend backend, Document target, List<Document> privileges) {
        Set<Document> reached = new LinkedHashSet<>();
        List<Object> pending = new ArrayList<>((List<?>) target.get("roles"));
        while (!pending.isEmpty()) {
            Document ref = (Document) pending.remove(0);
            Document role = reached.add(ref) ? lookup(backend, ref) : null;
            if (role != null) {
                grant(privileges, role.get("privileges"));
                pending.addAll((List<?>) role.get("roles"));
            }
        }
        target.append("inheritedRoles", new ArrayList<>(reached)).append("inheritedPrivileges", privileges);
    }

    private Document setUser(StandInBackend backend, String db, Document user, Document query) {
        if (query.containsKey("customData")) {
            user.put("customData", query.get("customData"));
        }
        if (query.containsKey("roles")) {
            user.put("roles", refs(backend, query.get("roles"), db));
        }
        if (query.containsKey("authenticationRestrictions")) {
            user.put("authenticationRestrictions", query.get("authenticationRestrictions"));
        }
        if (query.get("pwd") instanceof String) {
            boolean digest = !Boolean.FALSE.equals(query.get("digestPassword"));
            List<?> mechanisms = query.containsKey("mechanisms") ? (List<?>) query.get("mechanisms")
                    : digest ? MECHANISMS : List.of("SCRAM-SHA-1");
            Document credentials = new Document();
            for (Object mechanism : mechanisms) {
                credentials.put((String) mechanism, ScramAuth.credentials((String) mechanism, (String) user.get("user"),
                        (String) query.get("pwd"), digest));
            }
            user.put("credentials", credentials);
            user.put("mechanisms", new ArrayList<>(mechanisms));
        }
        return user;
    }

    private void changeRoles(StandInBackend backend, String db, Document target, Document query, boolean grant) {
        List<Document> current = (List<Document>) target.get("roles");
        for (Document ref : refs(backend, query.get("roles"), db)) {
            current.remove(ref);
            if (grant) {
                current.add(ref);
            }
        }
    }

    /** Removes a role and every grant of it to users and roles. */
    private void drop(StandInBackend backend, Document role) {
        backend.collection("admin", "system.roles").deleteDocuments(new Document("_id", role.get("_id")), 1);
        Document pull = new Document("$pull", new Document("roles", ref(role.get("role"), (String) role.get("db"))));
        for (String name : List.of("system.users", "system.roles")) {
            backend.collection("admin", name).updateDocuments(new Document(), pull, ArrayFilters.empty(), true, false, NoopOplog.get());
        }
    }

    /** Role names or {role, db} documents as {role, db}, each of which must exist. */
    private List<Document> refs(StandInBackend backend, Object given, String db) {
        List<Document> refs = new ArrayList<>();
        for (Object r : (List<?>) given) {
            Document ref = ref(r, db);
            if (lookup(backend, ref) == null) {
                throw new MongoServerError(31, "RoleNotFound", "Could not find role: " + ref.get("role") + "@" + ref.get("db"));
            }
            if (!refs.contains(ref)) {
                refs.add(ref);
            }
        }
        return refs;
    }

    private static Document ref(Object role, String db) {
        return role instanceof Map ? new Document("role", ((Map<?, ?>) role).get("role")).append("db", ((Map<?, ?>) role).get("db"))
                : new Document("role", role).append("db", db);
    }

    /** A stored role, or a built-in one (which has no _id and no privileges listed here). */
    private Document lookup(StandInBackend backend, Document ref) {
        if (BUILTIN.contains(ref.get("role")) || "admin".equals(ref.get("db")) && ADMIN_BUILTIN.contains(ref.get("role"))) {
            return new Document(ref).append("roles", new ArrayList<>());
        }
        return find(backend.collection("admin", "system.roles"), ref.get("db") + "." + ref.get("role"));
    }

    /** Merges privileges into the list: actions join those of the same resource. */
    private static List<Document> grant(List<Document> privileges, Object given) {
        for (Object p : given == null ? List.of() : (List<?>) given) {
            Map<?, ?> resource = (Map<?, ?>) ((Map<?, ?>) p).get("resource");
            Document same = same(privileges, resource);
            if (same == null) {
                same = new Document("resource", resource).append("actions", List.of());
                privileges.add(same);
            }
            Set<Object> actions = new TreeSet<>((List<?>) same.get("actions"));
            actions.addAll((List<?>) ((Map<?, ?>) p).get("actions"));
            same.put("actions", new ArrayList<>(actions));
        }
        return privileges;
    }

    private static void revoke(List<Document> privileges, List<?> given) {
        for (Object p : given) {
            Document same = same(privileges, (Map<?, ?>) ((Map<?, ?>) p).get("resource"));
            if (same != null) {
                ((List<?>) same.get("actions")).removeAll((List<?>) ((Map<?, ?>) p).get("actions"));
                if (((List<?>) same.get("actions")).isEmpty()) {
                    privileges.remove(same);
                }
            }
        }
    }

    private static Document same(List<Document> privileges, Map<?, ?> resource) {
        for (Document privilege : privileges) {
            if (new HashMap<>((Map<?, ?>) privilege.get("resource")).equals(new HashMap<>(resource))) {
                return privilege;
            }
        }
        return null;
    }

    private static Document user(MongoCollection<?> users, String db, Object name) {
        Document user = find(users, db + "." + name);
        if (user == null) {
            throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
        }
        return user;
    }

    private static Document role(MongoCollection<?> roles, String db, Object name) {
        Document role = find(roles, db + "." + name);
        if (role == null) {
            throw new MongoServerError(31, "RoleNotFound", "Could not find role: " + name + "@" + db);
        }
        return role;
    }

    private static Document find(MongoCollection<?> collection, String id) {
        List<Document> found = query(collection, new Document("_id", id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Copies of the matching documents, sorted by _id. */
    private static List<Document> query(MongoCollection<?> collection, Document filter) {
        List<Document> found = new ArrayList<>();
        collection.handleQuery(new Document("$query", filter).append("$orderby", new Document("_id", 1)))
                .forEach(d -> found.add(d.cloneDeeply()));
        return found;
    }

    private static void save(MongoCollection<?> collection, Document document) {
        collection.deleteDocuments(new Document("_id", document.get("_id")), 1);
        collection.addDocument(document);
    }

    private static Document ok() {
        return new Document("ok", 1.0);
    }

    private static Document reply(String key, Object value) {
        return new Document(key, value).append("ok", 1.0);
    }
}

/*
 * Matches object updates against streaming queries with sift.js, for SiftJS.
 * Evaluated after /sift.js in the same engine: uses the global sift and the global `queries` set
 * that SiftJS binds, and answers with Java collections.
 */
var HashMap = Java.type("java.util.HashMap");
var HashSet = Java.type("java.util.HashSet");
var siftFn = typeof sift === "function" ? sift : sift["default"];
var idFieldNames = [];
var sifters = {};

/** Registers a document field that holds the object id, so that queries on _id can test it. */
function pushIDFieldName(name) {
    idFieldNames.push(name);
}

function toDocument(json) {
    var doc = JSON.parse(json);
    for (var i = 0; i < idFieldNames.length; i++) {
        if (doc[idFieldNames[i]] !== undefined && doc._id === undefined) {
            doc._id = doc[idFieldNames[i]];
        }
    }
    return doc;
}

function sifterOf(query) {
    var text = query.getQuery();
    if (!sifters.hasOwnProperty(text)) {
        sifters[text] = siftFn(JSON.parse(text));
    }
    return sifters[text];
}

/**
 * Returns a map from each update to the set of queries its object matches; updates that match no
 * query get no entry. A null query collection means all registered queries.
 */
function multisift(updates, candidates) {
    var result = new HashMap();
    var all = candidates == null ? queries : candidates;
    for each (var update in updates) {
        var doc = toDocument(update.getObject().getJson());
        for each (var query in all) {
            if (query.getAppSpecificBucket() != update.getAppSpecificBucket()) continue;
            if (sifterOf(query)(doc)) {
                var matched = result.get(update);
                if (matched == null) {
                    matched = new HashSet();
                    result.put(update, matched);
                }
                matched.add(query);
            }
        }
    }
    return result;
}

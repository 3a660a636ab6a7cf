// Stand-in for Cloud Firestore, which no registry serves: an in-memory document store in this
// process with the members the app calls. Its Tasks are the real play-services-tasks ones, so
// listeners run on the main thread and kotlinx-coroutines' await() works.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    internal val documents = ConcurrentHashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()
        internal val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

        @JvmStatic
        fun getInstance() = instance

        /**
         * Objects are stored as the maps of their fields, and read back as Firestore gives them:
         * whole numbers as Long, arrays as ArrayList, nulls kept.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun toMap(data: Any): MutableMap<String, Any?> =
            gson.fromJson(gson.toJsonTree(data), LinkedHashMap::class.java) as MutableMap<String, Any?>
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val orderField: String? = null
) {
    fun orderBy(field: String) = Query(firestore, path, field)

    fun get(): Task<QuerySnapshot> {
        val docs = firestore.documents.entries
            .filter { it.key.substringBeforeLast('/') == path }
            .map { DocumentSnapshot(it.key.substringAfterLast('/'), LinkedHashMap(it.value)) }
        // Values are compared as strings, so 10 sorts before 9, and documents without the field
        // come first. Firestore orders numbers by value and leaves such documents out of an
        // ordered query.
        val sorted = if (orderField == null) docs.sortedBy { it.getId() }
        else docs.sortedBy { it.get(orderField)?.toString() }
        return Tasks.forResult(QuerySnapshot(sorted))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(path.substringAfterLast('/'), firestore.documents[path]?.let { LinkedHashMap(it) }))

    fun set(data: Any): Task<Void> {
        firestore.documents[path] = FirebaseFirestore.toMap(data)
        return Tasks.forResult(null)
    }

    /** Like Firestore, an update of a missing document fails. */
    fun update(field: String, value: Any?): Task<Void> {
        val document = firestore.documents[path]
            ?: return Tasks.forException(FirebaseFirestoreException("No document to update: $path"))
        synchronized(document) {
            document[field] = if (value is FieldValue) value.applyTo(document[field]) else value
        }
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun getId() = id
    @Suppress("UNCHECKED_CAST")
    fun getData(): Map<String, Any>? = data as Map<String, Any>?
    fun get(field: String): Any? = data?.get(field)
    /**
     * A value of another type gives null here, where Firestore throws.
     */
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
    fun getString(field: String): String? = get(field) as? String
    fun <T> toObject(valueType: Class<T>): T? =
        data?.let { FirebaseFirestore.gson.fromJson(FirebaseFirestore.gson.toJsonTree(it), valueType) }
}

class QuerySnapshot internal constructor(private val documents: List<DocumentSnapshot>) {
    fun getDocuments() = documents
}

class FieldValue private constructor(private val delta: Long) {
    internal fun applyTo(current: Any?): Any = ((current as? Number)?.toLong() ?: 0L) + delta

    companion object {
        @JvmStatic
        fun increment(l: Long) = FieldValue(l)
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

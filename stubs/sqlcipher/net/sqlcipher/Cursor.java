/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor, for tests and the example only: SQLCipher ships
 * only as an Android AAR with native libraries that this JVM cannot load. See README.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}

/*
 * An empty class with no fields or methods.
 */
package ru.lanrafen.android.domain.entity.forum;

public class ForumEntity {
}

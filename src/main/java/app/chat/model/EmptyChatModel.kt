/*
 * Declares a class with no state, so each instance is equal only to itself.
 */
package app.chat.model

class EmptyChatModel

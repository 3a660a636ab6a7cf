package app.chat.core.feedback

/**
 * A chatbot template's feedback settings, as ChatRepository.getFeedback reads them from Firestore.
 */
class FeedbackModel

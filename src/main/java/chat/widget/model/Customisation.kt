package chat.widget.model

/**
 * The chat template's customisation section.
 */
class Customisation

package com.miteria.cargo.core

import androidx.compose.runtime.Composable
import java.util.UUID

/**
 * Cargo confirmation dialog with customizable content
 * 
 * This class provides a builder pattern for creating customizable dialogs
 * that can be dismissed manually or automatically.
 */
@Suppress("unused")
class ConfirmationDialog private constructor(
    private val id: String,
    private val title: String,
    private val message: String,
    private val confirmText: String,
    private val dismissText: String,
    private val showCancelButton: Boolean,
    private val dismissOnBackPress: Boolean,
    private val dismissOnClickOutside: Boolean,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val autoDismiss: Boolean = true,
    private val customContent: (@Composable () -> Unit)?
) {

    /**
     * Builder class for creating ConfirmationDialog instances
     */
    class Builder {
        // Basic properties
        private var id: String = UUID.randomUUID().toString()
        /**
         * These defaults apply when no setter is called. Each Builder gets a fresh random UUID, so
         * dialogs from separate builders differ in id unless setId is used.
         */
        private var title: String = "温馨提示"
        private var message: String = ""
        private var confirmText: String = "确定"
        private var dismissText: String = "取消"
        private var showCancelButton: Boolean = true
        
        // Dialog behavior
        private var dismissOnBackPress: Boolean = true
        private var dismissOnClickOutside: Boolean = true
        
        // Callbacks
        private var onConfirm: () -> Unit = {}
        private var onDismiss: () -> Unit = {}
        
        // Advanced features
        private var customContent: (@Composable () -> Unit)? = null
        /**
         * Defaults to true, matching the constructor default.
         */
        private var autoDismiss: Boolean = true

        /**
         * Set a custom ID for the dialog (must be unique)
         */
        fun setId(id: String): Builder {
            // If this id is already in CargoDialogManager, show() adds nothing, because the
            // manager drops entries whose id already exists.
            this.id = id
            return this
        }

        /**
         * Set the dialog title
         */
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Set the dialog message
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * Set the confirm button text
         */
        fun setConfirmText(text: String): Builder {
            this.confirmText = text
            return this
        }

        /**
         * Set the dismiss button text
         */
        fun setDismissText(text: String): Builder {
            this.dismissText = text
            return this
        }

        /**
         * Set whether to show the cancel button
         */
        fun setShowCancelButton(showCancelButton: Boolean): Builder {
            this.showCancelButton = showCancelButton
            return this
        }

        /**
         * Set whether to dismiss on back press
         */
        fun setDismissOnBackPress(dismissOnBackPress: Boolean): Builder {
            this.dismissOnBackPress = dismissOnBackPress
            return this
        }

        /**
         * Set whether to dismiss on click outside the dialog
         */
        fun setDismissOnClickOutside(dismissOnClickOutside: Boolean): Builder {
            this.dismissOnClickOutside = dismissOnClickOutside
            return this
        }

        /**
         * Set the callback to be called when confirm is clicked
         */
        fun setOnConfirmListener(listener: () -> Unit): Builder {
            this.onConfirm = listener
            return this
        }

        /**
         * Set the callback to be called when dismiss/cancel is clicked
         */
        fun setOnDismissListener(listener: () -> Unit): Builder {
            this.onDismiss = listener
            return this
        }

        /**
         * Set custom content to replace the default dialog content
         */
        fun setCustomContent(content: @Composable () -> Unit): Builder {
            this.customContent = content
            return this
        }

        /**
         * Set whether the dialog auto-dismisses on confirm/dismiss (default: true)
         */
        fun setAutoDismiss(autoDismiss: Boolean = true): Builder {
            this.autoDismiss = autoDismiss
            return this
        }

        /**
         * Build and show the dialog
         */
        fun show(): ConfirmationDialog {
            // The returned instance and the queued CargoDialogData come from the same builder
            // fields. dismiss() and isShowing() on the result therefore match the shown entry by
            // id.
            val dialog = ConfirmationDialog(
                id = id,
                title = title,
                message = message,
                confirmText = confirmText,
                dismissText = dismissText,
                showCancelButton = showCancelButton,
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside,
                onConfirm = onConfirm,
                onDismiss = if (onDismiss != {}) onDismiss else ({}),
                autoDismiss = autoDismiss,
                customContent = customContent
            )
            
            // Calling show() twice on one builder queues a single entry, since the id stays the
            // same.
            CargoDialogManager.showDialog(
                CargoDialogData(
                    id = id,
                    title = title,
                    message = message,
                    confirmText = confirmText,
                    dismissText = dismissText,
                    onConfirm = onConfirm,
                    onDismiss = if (onDismiss != {}) onDismiss else ({}),
                    autoDismiss = autoDismiss,
                    dismissOnBackPress = dismissOnBackPress,
                    dismissOnClickOutside = dismissOnClickOutside,
                    showCancelButton = showCancelButton,
                    customContent = customContent
                )
            )
            
            return dialog
        }

        /**
         * Build the dialog without showing it
         */
        fun build(): ConfirmationDialog {
            // Nothing reaches the manager until show() is called on the result. autoDismiss is
            // taken from the builder.
            return ConfirmationDialog(
                id = id,
                title = title,
                message = message,
                confirmText = confirmText,
                dismissText = dismissText,
                showCancelButton = showCancelButton,
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside,
                onConfirm = onConfirm,
                onDismiss = if (onDismiss != {}) onDismiss else ({}),
                autoDismiss = autoDismiss,
                customContent = customContent
            )
        }
    }

    /**
     * Show the dialog
     */
    fun show() {
        // Builds a new data object from this instance's fields each call. If an entry with this id
        // is already listed, the list is left unchanged.
        CargoDialogManager.showDialog(
            CargoDialogData(
                id = id,
                title = title,
                message = message,
                confirmText = confirmText,
                dismissText = dismissText,
                onConfirm = onConfirm,
                onDismiss = onDismiss,
                autoDismiss = autoDismiss,
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside,
                showCancelButton = showCancelButton,
                customContent = customContent
            )
        )
    }

    /**
     * Dismiss the dialog
     */
    fun dismiss() {
        // Removes every entry with this id. It does nothing when the dialog is not listed.
        CargoDialogManager.dismiss(id)
    }

    /**
     * Check if the dialog is currently showing
     */
    fun isShowing(): Boolean {
        // Reads a snapshot of the list, so the answer can change as soon as another caller shows
        // or dismisses a dialog.
        val dialogs = CargoDialogManager.dialogs.value
        if (dialogs.isEmpty()) return false
        
        for (dialog in dialogs) {
            if (dialog.id == id) return true
        }
        return false
    }
    
    /**
     * Update dialog content and show the updated dialog
     */
    fun update(
        title: String? = null,
        message: String? = null,
        confirmText: String? = null,
        dismissText: String? = null,
        onConfirm: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        autoDismiss: Boolean = this.autoDismiss
    ): ConfirmationDialog {
        // A null argument keeps this dialog's current value. autoDismiss keeps the current value
        // unless passed explicitly. The id is kept, so both instances refer to the
        // same manager entry.
        val updatedDialog = ConfirmationDialog(
            id = id,
            title = title ?: this.title,
            message = message ?: this.message,
            confirmText = confirmText ?: this.confirmText,
            dismissText = dismissText ?: this.dismissText,
            showCancelButton = this.showCancelButton,
            dismissOnBackPress = this.dismissOnBackPress,
            dismissOnClickOutside = this.dismissOnClickOutside,
            onConfirm = onConfirm ?: this.onConfirm,
            onDismiss = onDismiss ?: this.onDismiss,
            autoDismiss = autoDismiss,
            customContent = this.customContent
        )
        
        // Any listed entry with this id is removed first, so the new content takes its place.
        dismiss()
        updatedDialog.show()
        
        return updatedDialog
    }

    /**
     * Shortcuts that build and queue a dialog in one call.
     */
    companion object {
        /**
         * Create a new builder instance
         */
        fun builder(): Builder = Builder()

        /**
         * Static shortcut method to quickly create and show a dialog
         */
        fun show(
            title: String = "温馨提示",
            message: String,
            confirmText: String = "确定",
            dismissText: String = "取消",
            onConfirm: (() -> Unit)? = null,
            onDismiss: (() -> Unit)? = null,
            autoDismiss: Boolean = true
        ): ConfirmationDialog {
            // Each call starts a new Builder with a new random id, so repeated calls queue
            // separate dialogs.
            val builder = Builder()
                .setTitle(title)
                .setMessage(message)
                .setConfirmText(confirmText)
                .setDismissText(dismissText)
                .setAutoDismiss(autoDismiss)
            
            // A null listener is not set, so the builder's empty default stays in place.
            if (onConfirm != null) {
                builder.setOnConfirmListener(onConfirm)
            }
            
            if (onDismiss != null) {
                builder.setOnDismissListener(onDismiss)
            }
            
            // The returned instance is already queued, so dismiss() on it removes the entry.
            return builder.show()
        }

        /**
         * Show a simple alert dialog with only the confirm button
         */
        fun showAlert(
            title: String = "提示",
            message: String,
            confirmText: String = "知道了",
            onConfirm: () -> Unit = {},
            autoDismiss: Boolean = true
        ): ConfirmationDialog {
            // Cancel is switched off and the dismiss text is empty, leaving confirmText as the
            // only button label. onDismiss keeps the builder's empty default.
            return Builder()
                .setTitle(title)
                .setMessage(message)
                .setConfirmText(confirmText)
                .setDismissText("")
                .setAutoDismiss(autoDismiss)
                .setShowCancelButton(false)
                .setOnConfirmListener(onConfirm)
                .show()
        }
    }
}

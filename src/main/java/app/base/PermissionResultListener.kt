package app.base

/**
 * Told once every permission that BaseActivity.checkPermissions asked for is granted.
 */
interface PermissionResultListener {
    fun onPermissionsChecked()
}

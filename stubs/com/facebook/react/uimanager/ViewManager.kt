// Stand-in for React Native (see ../ReactPackage.kt): the view manager type.
package com.facebook.react.uimanager

abstract class ViewManager

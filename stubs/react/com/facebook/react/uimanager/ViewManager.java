/* Stand-in for React Native's ViewManager (see README): the app's packages add no native views. */
package com.facebook.react.uimanager;

public abstract class ViewManager {}

/* Stand-in for React Native's ReleaseLevel: the feature set the app asks for. */
package com.facebook.react.common

enum class ReleaseLevel { STABLE }

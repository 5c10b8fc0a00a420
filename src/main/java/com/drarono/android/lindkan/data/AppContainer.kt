/*
 * Contract for the dependency container the application creates and exposes.
 */
package com.drarono.android.lindkan.data

interface AppContainer {
    // 集中外部依赖
}

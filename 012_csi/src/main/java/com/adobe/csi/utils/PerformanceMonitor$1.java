package com.adobe.csi.utils;

/**
 * An empty placeholder class that has no fields or methods.
 */
class PerformanceMonitor$1 {
}

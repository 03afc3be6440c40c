package com.calletix.android.filters

// GPUImage's filters under this project's names.
typealias ExposureFilter = jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
typealias FilterGroup = jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
typealias GrayscaleFilter = jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
typealias InvertFilter = jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
typealias RgbFilter = jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter

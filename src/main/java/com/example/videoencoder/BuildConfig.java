package com.example.videoencoder;

public final class BuildConfig {}

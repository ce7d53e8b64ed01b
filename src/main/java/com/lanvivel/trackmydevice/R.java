package com.lanvivel.trackmydevice;

public final class R {
}

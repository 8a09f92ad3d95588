/* Empty stand-in for HDiffPatch's libhpatchz.so, so System.loadLibrary("hpatchz") finds a library; HPatch.kt does the work. */

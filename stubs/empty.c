/*
 * Empty placeholder built as the native libraries that the app loads and that nothing here
 * calls: the LindTunnel SDK's libldutils, libldfec, libldnet, libldzcfg and libldtunnel, and
 * FFCodec's liblive and liblindcomponent (see README.md).
 */

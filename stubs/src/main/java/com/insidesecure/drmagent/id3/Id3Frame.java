package com.insidesecure.drmagent.id3;

/** Stand-in for the INSIDE Secure DRM Agent's Id3Frame: one ID3 metadata frame, passed through untouched. */
public class Id3Frame {}

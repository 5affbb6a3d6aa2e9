package com.garvavan.teamwork.activity;

/**
 * Drawing on a photo just taken from a chat: the graffiti screen ("filePath" in, edited
 * "filePath" out with RESULT_OK).
 */
public class QDDoodleActivity extends QDGraffitiActivity {
}

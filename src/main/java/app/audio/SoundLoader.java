package app.audio;

public class SoundLoader {
}

package app.storage;

public class SaveStore {
}

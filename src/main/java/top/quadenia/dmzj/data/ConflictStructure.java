package top.quadenia.dmzj.data;

import java.util.HashMap;

// chapter id -> chapter title, read from conflict.json
public class ConflictStructure extends HashMap<Integer, String> {
}

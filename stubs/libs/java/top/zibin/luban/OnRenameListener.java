// Stand-in for Luban's OnRenameListener (top.zibin:Luban is not on Maven Central).
package top.zibin.luban;

public interface OnRenameListener {
    String rename(String filePath);
}

/*
 * Tracks a navigation path as a root plus a list of documents, with the newest last. push appends,
 * and peek and pop act on the last entry.
 */
package com.valmelix.documentsprovider;

import java.util.LinkedList;

public class DocumentStack {

    private RootInfo root;
    private LinkedList<DocumentInfo> stack;

    public DocumentStack(RootInfo rootInfo, DocumentInfo doc) {
        root = rootInfo;
        stack = new LinkedList<DocumentInfo>();
        push(doc);
    }

    public void push(DocumentInfo doc){
        stack.add(doc);
    }

    /**
     * Index 0 returns the root's title instead of the first document's name.
     */
    public String getTitle(int index){
        if(index == 0){
            return root.getTitle();
        }else{
            return stack.get(index).getDisplayName();
        }
    }

    public RootInfo getRoot(){
        return root;
    }

    public DocumentInfo peek(){
        return stack.peekLast();
    }

    public DocumentInfo pop(){
        return stack.removeLast();
    }

    public int size(){
        return stack.size();
    }

}

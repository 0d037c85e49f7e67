import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

final class ResultForm extends Form{

    private final SearchForm searchForm;

    ResultForm(SearchForm searchForm, String title){
        super(title);
        this.searchForm = searchForm;
        // The POST runs on its own thread, so the screen shows at once and the reply is appended
        // when it arrives. Only the query is URL-encoded; the language is sent as typed.
        new Thread(new Runnable(){
            public void run(){
                String response = "";
                try{
                    response = SearchForm.sendPostFor(searchForm,"http://search.example","text="+SearchForm.encodeQuery(searchForm,SearchForm.getQueryField(searchForm).getString())+"&lang="+SearchForm.getLanguage(searchForm));
                    if (!response.equals("")){
                        append(response);
                    }else{
                        append("Информация отсутствует!");
                    }
                }catch(IOException e){
                    append("Ошибка: "+e.getMessage());
                }
            }
        }).start();
        addCommand(new Command("Wikipedia",Command.OK,0));
        // The back command is stored in SearchForm so its commandAction can recognise it when this
        // form calls it.
        SearchForm.setBackCommand(this.searchForm, new Command("Назад", Command.BACK, 0));
        addCommand(SearchForm.getBackCommand(this.searchForm));
    }

}

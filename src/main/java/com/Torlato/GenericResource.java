/*
 * Runs a two-player mine-uncovering game as a JAX-RS REST resource backed by a MySQL games table.
 * Each endpoint first opens a JDBC connection into the shared conn field, then runs prepared
 * statements; the latest one is kept in statement, and its results often in resultSet, so
 * EndConnection can close them. A client authenticates, then calls connectGame, which either joins
 * an open game as second player or creates a new game with a random 16x16 board. The creator polls
 * player2Available, moves go through returnValue, and both sides poll returnUpdates. Boards are
 * stored as 256-character row-major strings indexed by square number.
 */
package com.Torlato;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.annotation.PreDestroy;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/**
 * REST Web Service
 *
 */
@Path("generic")
public class GenericResource {
@Context

    private UriInfo context;
    /**
     * Overwritten by every CreateConnection call, so it holds only the connection most recently
     * opened by this instance.
     */
    private Connection conn = null;
    private Statement statement = null;
    private ResultSet resultSet = null;
    /**
     * Base JDBC URL; CreateConnection appends dbName to it.
     */
    private final String url = "jdbc:mysql://localhost:8889/";
    private final String dbName = "minesweeper";
    private final String driver = "com.mysql.jdbc.Driver";
    private final String userName = "root";
    private final String password = "<db-password>";

    /**
     * Loads the driver class by name, then opens a connection to url + dbName. On any exception it
     * prints the message and returns false, leaving conn unchanged, and the endpoints then use
     * conn directly.
     */
    private Boolean CreateConnection() {
        try {
            Class.forName(driver).newInstance();
            conn = DriverManager.getConnection(url + dbName, userName, password);
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Runs when the container discards the instance, and is also called directly from the catch
     * blocks of authentication and player2Available. It closes only the last stored statement and
     * the connection, merely drops the resultSet reference, and swallows any exception.
     */
    @PreDestroy
    private void EndConnection() {
        try {
            if (resultSet != null) {
                resultSet = null;
            }
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            return;
        }
    }
 
    /**
     * Counts the players rows whose Email and Pass equal the path values and returns that count as
     * text, for example "1" for one match and "0" for none. Any exception closes the connection
     * and also yields "0".
     */
    @GET
    @Produces("application/json")
    @Path("/authentication/{email}/{password}")
    public String authentication(
            @PathParam("email") String email,
            @PathParam("password") String pw) {

        CreateConnection();
        String query = "SELECT count(*) as result FROM players WHERE Email=? and Pass=?";
        System.out.println(query);
        try {
            PreparedStatement ps = conn.prepareStatement(query);
            ps.setString(1, email);
            ps.setString(2, pw);
            statement = ps;
            resultSet = ps.executeQuery();

            // count(*) always returns exactly one row, so this next() positions on it even when
            // nothing matches.
            resultSet.next();
            String result = resultSet.getString("result");
            System.out.println(result);
            return result;
        } catch (Exception ex) {
            EndConnection();
            return "0";
        }
    }

      /**
       * Finds a game still waiting for a second player that this user did not create and joins it,
       * or otherwise builds and stores a new board. An SQLException from the join query or update
       * propagates to the caller.
       */
      @GET
    @Produces("application/json")
    @Path("/connectGame/{idUser}")
    public String connectGame(
            @PathParam("idUser") String idUser) 
        
            throws SQLException{

        CreateConnection();
        String qry = "SELECT ID_Game FROM games WHERE ID_Player2 IS NULL and ID_Player!= ?";
        
        PreparedStatement ps = this.conn.prepareStatement(qry);
        ps.setString(1, idUser);
        this.statement = ps;
        ResultSet rs2 = ps.executeQuery();
        // Only the first matching open game is used; any others stay open.
        if(rs2.next()){
            
            System.out.println("encontrou jogo");
            String game=rs2.getString("ID_game");
            String querysql ="UPDATE games SET ID_Player2=? where ID_Game=?";
       
            System.out.println(querysql);
         
             PreparedStatement st = conn.prepareStatement(querysql);
             st.setString(1, idUser);
             st.setString(2, game);

            st.executeUpdate();
           
            
       
            // A joined game answers "gameId,no", while a newly created game answers
            // "gameId,creatorId".
            return game+","+"no";
            
        }
        
        System.out.println("passou");
        
       

        // A null cell in matrix means no mine yet, and vetor records each chosen "x|y" key so
        // repeats can be detected.
        String matrix[][] = new String[16][16];
        String vetor[] = new String[51];
        String posicaoxy = new String();
        int i = 0;
        int flag_repeatedcoord = 0;
        // Draws coordinates in 0..15 (Math.random() * 16, floored) until 51 distinct cells are
        // chosen. A repeat is found by scanning vetor and is skipped without advancing i, so
        // exactly 51 cells end up holding ".".
        while (i < 51) {
            int posicaox, posicaoy;
            posicaox = (int) Math.floor((Math.random() * (16)));
            posicaoy = (int) Math.floor((Math.random() * (16)));
            posicaoxy = String.valueOf(posicaox) + "|" + String.valueOf(posicaoy);

            for (int ii = 0; ii < vetor.length; ii++) {

                if ((vetor[ii] != null) && (vetor[ii].equals(posicaoxy))) {
                    flag_repeatedcoord = 1;
                    break;
                }
            }
            if (flag_repeatedcoord == 0) {

                vetor[i] = posicaoxy;
                matrix[posicaox][posicaoy] = ".";
                i++;

            }

            flag_repeatedcoord = 0;
        }

        int quanti_bomb = 0;
        String StrCoor = "";

        // Turns every non-mine cell into "0" so the equals calls below never meet null.
        for (int xx = 0; xx < 16; xx++) {
            for (int yy = 0; yy < 16; yy++) {
                if (matrix[xx][yy] == null) {
                    matrix[xx][yy] = "0";
                }
            }

        }

        // Walks xx then yy, appending one character per cell to StrCoor, so the cell at (xx, yy)
        // lands at index xx*16+yy. A count never exceeds 8, so every cell stays a single digit and
        // the string has exactly 256 characters.
        for (int xx = 0; xx < 16; xx++) {
            for (int yy = 0; yy < 16; yy++) {

                // Counts the up to eight neighbours, guarding each index. For example, corner
                // (0,0) only checks (0,1), (1,0) and (1,1).
                if (matrix[xx][yy].equals(".") == false) {
                    //Pega todos os vizinhos da celula em questão e ve se sao . ou nao

                    if (xx - 1 >= 0 && yy - 1 >= 0 && matrix[xx - 1][yy - 1].equals(".") == true) //cima esquerda

                    {
                        quanti_bomb++;
                    }

                    if (yy - 1 >= 0 && matrix[xx][yy - 1].equals(".") == true) // cima
                    {
                        quanti_bomb++;
                    }
                    if (yy - 1 >= 0 && xx + 1 < 16 && matrix[xx + 1][yy - 1].equals(".") == true) //cima direita
                    {
                        quanti_bomb++;
                    }

                    if (xx - 1 >= 0 && matrix[xx - 1][yy].equals(".") == true) //esquerda
                    {
                        quanti_bomb++;
                    }
                    if (xx + 1 < 16 && matrix[xx + 1][yy].equals(".") == true) // direita
                    {
                        quanti_bomb++;
                    }
                    if (xx - 1 >= 0 && yy + 1 < 16 && matrix[xx - 1][yy + 1].equals(".") == true) // baixo esquerda 
                    {
                        quanti_bomb++;
                    }
                    if (xx + 1 < 16 && yy + 1 < 16 && matrix[xx + 1][yy + 1].equals(".") == true) // baixo direita
                    {
                        quanti_bomb++;
                    }
                    if (yy + 1 < 16 && matrix[xx][yy + 1].equals(".") == true) //baixo
                    {
                        quanti_bomb++;
                    }
                    System.out.println(quanti_bomb);
                    matrix[xx][yy] = "" + quanti_bomb;
                    StrCoor = StrCoor + "" + quanti_bomb;
                    // Resets the counter so the next cell starts from zero.
                    quanti_bomb = 0;
                } else {
                    StrCoor = StrCoor + ".";
                }
            }
        }

            // Builds the uncovered view as 256 "9" characters. A mine count never reaches 9, so a
            // "9" can only mean a square not yet revealed.
            String matrixdesco="";
        for(int z=0;z<256;z++){
            
            matrixdesco=matrixdesco+"9";
        }
        
        // ID_game is passed as NULL and read back with LAST_INSERT_ID(), which MySQL scopes to
        // this connection. Turn starts with the creator.
        try{
        //Chamada do jogo

            String query = "INSERT INTO games(ID_game,ID_Player,ID_Player2,Matrix,Turn,Uncover_Matrix) VALUES(NULL,?,NULL,?,?,?)";
           System.out.println(query);
            PreparedStatement insert = conn.prepareStatement(query);
            insert.setString(1, idUser);
            insert.setString(2, StrCoor);
            insert.setString(3, idUser);
            insert.setString(4, matrixdesco);
            statement = insert;
            insert.executeUpdate();

            query="SELECT ID_game FROM games WHERE ID_game=LAST_INSERT_ID() and ID_Player=?";
            PreparedStatement select = conn.prepareStatement(query);
            select.setString(1, idUser);
            statement = select;
            resultSet=select.executeQuery();
            resultSet.next();
            // Replies "newGameId,creatorId", and the creator id stands in the place that a joining
            // player sees as "no".
            return resultSet.getInt(1) + "," + idUser;
            
            
            

        }catch(Exception e)
        {
            System.out.println(e.getMessage());
            // Any failure while inserting or reading back the new game yields the plain text
            // "error".
            return "error";
        }
    
        
   
    }

    
    /**
     * Reveals square idSquare, an index 0..255 into the stored strings. On a mine it writes "*"
     * for the first player or "#" for the second, keeps Turn with the caller, and returns that
     * mark. Otherwise it copies the board digit into Uncover_Matrix, passes Turn to the other
     * player, and returns the digit.
     */
    @GET
    @Produces("application/json")
    @Path("/returnValue/{idUser}/{idGame}/{idSquare}")
    public String returnValue(@PathParam("idUser") String idUser, @PathParam("idGame") String idGame, @PathParam("idSquare") String idSquare) throws SQLException {

        CreateConnection();

        



        PreparedStatement select = conn.prepareStatement("SELECT ID_Player,ID_Player2,Matrix,Uncover_Matrix from games where ID_Game=?");
        select.setString(1, idGame);
        statement = select;

        resultSet = select.executeQuery();
                
       System.out.println("SELECT ID_Player,ID_Player2,Matrix,Uncover_Matrix from games where ID_Game=" + idGame + ";");         

        String matriz  = new String();
        String matrizDescoberta  = new String();
        String jogador1=new String();
        String jogador2=new String();

        
        // ID_Game selects a single game, so most paths return during the first pass.
        while (resultSet.next()) {
            
            matriz = resultSet.getString("Matrix");
            matrizDescoberta = resultSet.getString("Uncover_Matrix");
            jogador1=resultSet.getString("ID_Player");
            jogador2=resultSet.getString("ID_Player2");
            
            System.out.println(jogador1+"----"+jogador2);
                    
            if(matriz.charAt(Integer.parseInt(idSquare))=='.')
            {
                if(idUser.equals(jogador1))
                {
                   
                    
                     // Replaces one character. For example, idSquare 5 keeps characters 0..4,
                     // inserts "*", then appends everything from index 6 onward.
                     matrizDescoberta=matrizDescoberta.substring(0, Integer.parseInt(idSquare))+"*"+matrizDescoberta.substring(Integer.parseInt(idSquare)+1); 
                     
                      String qry = "UPDATE games SET Turn=?, Uncover_Matrix = ? WHERE ID_Game=?";
                       
                        
                        try
                        {
                            PreparedStatement update = conn.prepareStatement(qry);
                            update.setString(1, idUser);
                            update.setString(2, matrizDescoberta);
                            update.setString(3, idGame);
                            statement = update;
                            update.executeUpdate();
                        }
                        catch(SQLException ex)
                        {
                                return "error";
                        } 
                   
                    
                    
                        return "*";
                    
                }
                else if(idUser.equals(jogador2))
                {
                     
                    
                    matrizDescoberta=matrizDescoberta.substring(0, Integer.parseInt(idSquare))+"#"+matrizDescoberta.substring(Integer.parseInt(idSquare)+1); 
                    
                      String qry = "UPDATE games SET Turn=?, Uncover_Matrix = ? WHERE ID_Game=?";
                       
                        
                        try
                        {
                            PreparedStatement update = conn.prepareStatement(qry);
                            update.setString(1, idUser);
                            update.setString(2, matrizDescoberta);
                            update.setString(3, idGame);
                            statement = update;
                            update.executeUpdate();
                        }
                        catch(SQLException ex)
                        {
                                return "error";
                        } 
                    
                    return "#";
                }
                
                
               
                
            }
            else
            {

            // Copies the board's digit for this square into the uncovered view at the same index.
            matrizDescoberta=matrizDescoberta.substring(0, Integer.parseInt(idSquare))+matriz.charAt(Integer.parseInt(idSquare))+matrizDescoberta.substring(Integer.parseInt(idSquare)+1); 

            String qry = "UPDATE games SET Turn=?, Uncover_Matrix = ? WHERE ID_Game=?";
            String turn;

               // Any caller who is not jogador1 hands the turn to jogador1.
               if(idUser.equals(jogador1))
                {
                   
                     turn = jogador2;
                }
                else
                {
                     turn = jogador1;
                }



            System.err.println(qry); 

            try
            {
                PreparedStatement update = conn.prepareStatement(qry);
                update.setString(1, turn);
                update.setString(2, matrizDescoberta);
                update.setString(3, idGame);
                statement = update;
                update.executeUpdate();
            }
            catch(SQLException ex)
            {
                System.err.println("SQLException: " + ex.getMessage());
                return "error";
            }  
            
             char charData = matriz.charAt(Integer.parseInt(idSquare));
             return Character.toString(charData);
                
            }
            
            
        }
        
        
        
        // Reached when no row matches idGame, or when a mine is hit by a user matching neither
        // player.
        return "error";
    }

    /**
     * Lets the creator poll for an opponent. It returns the second player's id, or "nulo" while
     * ID_Player2 is NULL, and any exception, such as reading with no row, closes the connection
     * and returns "0".
     */
    @GET
    @Produces("application/json")
    @Path("/player2Available/{idGame}")
    public String player2Available(@PathParam("idGame") String idGame) {

        CreateConnection();

        try {
            PreparedStatement select = conn.prepareStatement("SELECT ID_Player2 from games where ID_Game=?");
            select.setString(1, idGame);
            statement = select;
            resultSet = select.executeQuery();
         
            resultSet.next();
            System.out.println(resultSet.getString("ID_Player2"));
            
                if(resultSet.getString("ID_Player2")==null)
                {
                    return "nulo";
                }
                else
                {
                    return resultSet.getString("ID_Player2");
                }
            
        } catch (Exception ex) {
            EndConnection();
            return "0";
        }
       

      
    }
    
    /**
     * Returns the Turn and Uncover_Matrix of a game for polling clients. If no game matches, the
     * map holds only the key "Error".
     */
    @GET
    @Produces("application/json")
    @Path("/returnUpdates/{idGame}")
    public HashMap returnUpdates(@PathParam("idGame") String idGame)throws SQLException{
        
        CreateConnection();
        HashMap hm= new HashMap();
        PreparedStatement select = conn.prepareStatement("SELECT Turn,Uncover_Matrix from games where ID_Game=?");
        select.setString(1, idGame);
        statement = select;
        resultSet = select.executeQuery();
         
        if(resultSet.next())
        {

            hm.put("Uncover_Matrix", resultSet.getString("Uncover_Matrix"));
            hm.put("Turn",resultSet.getString("Turn"));

            return hm;

        }

        
        hm.put("Error", "error");
        return hm;
    }

    /**
     * PUT method; the content is ignored.
     * @param content representation for the resource
     */
    @PUT
    @Consumes("application/json")
    public void putJson(String content) {
    }
}
